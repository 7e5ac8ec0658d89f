// Stand-in host: the headless single-player world (server, overworld, one logged-in player and the client) and its console verbs.
package net.neoforged.fml.loading.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class GameSession {
    private final Launcher host;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public ServerPlayer player;
    public Minecraft client;
    public LocalPlayer localPlayer;
    private ClientSync sync;
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private int messagesShown;

    private GameSession(Launcher host, MinecraftServer server) {
        this.host = host;
        this.server = server;
        this.overworld = server.overworld();
    }

    /** Boots the server side, posts the game-bus start events, logs the player in and starts the client. */
    static GameSession start(Launcher host) {
        return start(host, null);
    }

    /** As start(host), from a saved world (WorldSave#write) when save is not null, as when the game restarts. */
    static GameSession start(Launcher host, WorldSave save) {
        MinecraftServer server = save == null ? new MinecraftServer() : new MinecraftServer(0L, save.savedData());
        GameSession session = new GameSession(host, server);
        host.log("server created, overworld " + session.overworld.dimension().location());
        server.addTickListener(false, s -> {
            post(host, new ServerTickEvent.Pre(() -> true, s), "ServerTickEvent.Pre");
            for (ServerLevel level : s.getAllLevels()) post(host, new LevelTickEvent.Pre(() -> true, level), "LevelTickEvent.Pre");
        });
        server.addTickListener(true, s -> {
            for (ServerLevel level : s.getAllLevels()) post(host, new LevelTickEvent.Post(() -> true, level), "LevelTickEvent.Post");
            post(host, new ServerTickEvent.Post(() -> true, s), "ServerTickEvent.Post");
        });
        session.reloadServerData();
        post(host, new RegisterCommandsEvent(server.getCommands().getDispatcher(), CommandBuildContext.EMPTY), "RegisterCommandsEvent");
        host.log("commands: " + server.getCommands().getDispatcher().getRoot().getChildren().size() + " roots");
        // A saved world's blocks and entities come back once the data is loaded, before the server reports starting.
        if (save != null) save.restoreLevels(host, server);
        post(host, new ServerStartingEvent(server), "ServerStartingEvent");
        post(host, new ServerStartedEvent(server), "ServerStartedEvent");
        session.login(save);
        // The client has its player (the login packet) before anything the server sends from PlayerLoggedInEvent.
        if (FMLEnvironment.dist.isClient()) session.startClient();
        post(host, new OnDatapackSyncEvent(server.getPlayerList(), session.player), "OnDatapackSyncEvent");
        post(host, new PlayerEvent.PlayerLoggedInEvent(session.player), "PlayerLoggedInEvent");
        session.printNewMessages();
        return session;
    }

    private void reloadServerData() {
        GameHooks.rescanServerPacks();
        net.minecraft.world.level.levelgen.structure.StructureSet.loadAll(GameHooks.serverResources());
        net.minecraft.tags.TagLoader.loadAll(GameHooks.serverResources());
        AddReloadListenerEvent event = post(host, new AddReloadListenerEvent(), "AddReloadListenerEvent");
        if (event == null) return;
        for (PreparableReloadListener listener : event.getListeners()) {
            try {
                GameHooks.reloadNow(listener, GameHooks.serverResources());
                host.log("reload listener " + listener.getClass().getName() + " ran");
            } catch (RuntimeException | LinkageError e) {
                host.error("reload listener " + listener.getClass().getName(), e);
            }
        }
        server.getAdvancements().load(GameHooks.serverResources());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.getAdvancements().registerListeners(server.getAdvancements());
        post(host, new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD), "TagsUpdatedEvent");
        // As NeoForge's VillagerTradingManager: one VillagerTradesEvent per profession, levels 1-5, on each data load.
        net.minecraft.world.entity.npc.VillagerTrades.TRADES.clear();
        for (var profession : net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION) {
            it.unimi.dsi.fastutil.ints.Int2ObjectMap<List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing>> trades = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>());
            post(host, new net.neoforged.neoforge.event.village.VillagerTradesEvent(trades, profession), "VillagerTradesEvent");
            net.minecraft.world.entity.npc.VillagerTrades.TRADES.put(profession, trades);
            int total = trades.values().stream().mapToInt(List::size).sum();
            if (total > 0) host.log("villager trades " + profession + ": " + total);
        }
    }

    private void login(WorldSave save) {
        player = new ServerPlayer(server, overworld, UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        if (save != null) save.restorePlayer(player);
        server.getPlayerList().placeNewPlayer(player);
        if (save != null && save.permissionLevel() > 0) server.getPlayerList().op(player, save.permissionLevel());
        host.log("player " + player.getScoreboardName() + " joined at " + player.position());
    }

    private void startClient() {
        client = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(client, Level.OVERWORLD);
        localPlayer = new LocalPlayer(client, level);
        localPlayer.setId(player.getId());
        localPlayer.setUUID(player.getUUID());
        level.setBiome(overworld.getBiome(net.minecraft.core.BlockPos.ZERO));
        client.level = level;
        client.player = localPlayer;
        client.gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode(client);
        client.setInteractionActions(() -> PlayerActions.useCrosshair(host, this), () -> PlayerActions.attackCrosshair(host, this));
        client.setScreen(null);
        NetworkRegistry.connect(player, localPlayer);
        sync = new ClientSync(this);
        sync.toClient();
        level.addFreshEntity(localPlayer);
        post(host, new RegisterClientCommandsEvent(clientCommands, CommandBuildContext.EMPTY), "RegisterClientCommandsEvent");
        host.log("client started with local player");
    }

    Launcher host() {
        return host;
    }

    /** The game renders about 60 frames a second between its 20 ticks a second: three frames a tick. */
    static final int FRAMES_PER_TICK = 3;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private long lastFrameNanos = System.nanoTime() - FRAME_NANOS;

    /**
     * Runs n ticks: the server tick (which posts the tick events), then the client tick. While the player rides, the
     * game's frames between this client tick and the next follow it (each frame steers the ridden mount by the mouse),
     * paced as the game's are, before the client's state goes to the server; otherwise the ticks run unpaced, with no
     * frames.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            if (client != null) {
                sync.toClient();
                PlayerActions.pickClient(this);
                post(host, new ClientTickEvent.Pre(), "ClientTickEvent.Pre");
                client.tick();
                post(host, new ClientTickEvent.Post(), "ClientTickEvent.Post");
                if (localPlayer != null && localPlayer.isPassenger())
                    for (int f = 0; f < FRAMES_PER_TICK; f++) renderFrame();
                sync.toServer();
            }
        }
        printNewMessages();
    }

    /**
     * Renders one client frame, no sooner than a 60 fps frame after the last one: the mods time their per-frame work
     * (the mouse's turn, the rolling flight's steps and smoothing) by the wall clock, as in game, so frames rendered back
     * to back would each see almost no time pass.
     */
    public void renderFrame() {
        long due = lastFrameNanos + FRAME_NANOS;
        for (long wait; (wait = due - System.nanoTime()) > 0; ) java.util.concurrent.locks.LockSupport.parkNanos(wait);
        lastFrameNanos = System.nanoTime();
        client.renderFrame();
    }

    /** The server respawns the player (a new ServerPlayer); the client's player takes its id. */
    void respawn() {
        player = server.getPlayerList().respawn(player, false, fresh -> {
            // The client takes the new player (same id on both sides) before PlayerRespawnEvent's payloads go out.
            player = fresh;
            messagesShown = 0;
            if (localPlayer != null) {
                int oldId = localPlayer.getId();
                localPlayer.setId(fresh.getId());
                client.level.reindexEntity(localPlayer, oldId);
                localPlayer.setHealth(fresh.getHealth());
                NetworkRegistry.connect(fresh, localPlayer);
                syncClient();
            }
        });
        printNewMessages();
    }

    /** Brings the client's copies up to date with the server now (the launcher calls it before client-side actions). */
    public void syncClient() {
        if (sync != null) sync.toClient();
    }

    /** The client's copy of a server entity (the local player for the player), or null. */
    public net.minecraft.world.entity.Entity clientCopy(net.minecraft.world.entity.Entity serverEntity) {
        return sync == null ? null : sync.copyOf(serverEntity);
    }

    /** Runs a command line as the player (or the server when no player is logged in) and prints what came back. */
    public void runCommand(String line) {
        CommandSourceStack source = player != null ? player.createCommandSourceStack() : server.createCommandSourceStack();
        String first = line.split(" ", 2)[0];
        int result;
        if (clientCommands.getRoot().getChild(first) != null) {
            // Client commands (RegisterClientCommandsEvent) are tried first, as the client does.
            try {
                result = clientCommands.execute(line, source);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
                result = 0;
            }
        } else {
            result = server.getCommands().performPrefixedCommand(source, line);
        }
        printNewMessages();
        host.log("command result " + result);
    }

    public void printNewMessages() {
        if (player == null) return;
        List<Component> messages = new ArrayList<>(player.receivedMessages);
        for (int i = messagesShown; i < messages.size(); i++) host.out().println("[chat] " + messages.get(i).getString());
        messagesShown = messages.size();
    }

    void stop() {
        if (client != null) {
            client.setScreen(null);
            client.player = null;
            client.level = null;
        }
        post(host, new ServerStoppingEvent(server), "ServerStoppingEvent");
        if (player != null) post(host, new PlayerEvent.PlayerLoggedOutEvent(player), "PlayerLoggedOutEvent");
        NetworkRegistry.disconnect();
        server.saveAllData();
        server.halt(false);
        server.close();
        post(host, new ServerStoppedEvent(server), "ServerStoppedEvent");
    }

    /** Posts on the game bus; prints and swallows what a listener throws (null then). */
    static <E extends net.neoforged.bus.api.Event> E post(Launcher host, E event, String name) {
        try {
            return NeoForge.EVENT_BUS.post(event);
        } catch (RuntimeException | LinkageError e) {
            host.error(name, e);
            return null;
        }
    }

    /** The world verbs of the console; more are added here (or with Launcher#addVerb). */
    static void registerVerbs(Launcher launcher) {
        PlayerActions.registerVerbs(launcher);
        Trading.registerVerbs(launcher);
        DispenserVerb.registerVerbs(launcher);
        launcher.addVerb("trades", "trades <profession id>: print the profession's trades by level (VillagerTradesEvent)", (host, args) -> {
            var profession = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.get(net.minecraft.resources.ResourceLocation.parse(args));
            var trades = net.minecraft.world.entity.npc.VillagerTrades.TRADES.get(profession);
            if (trades == null) { host.log("no trades for " + args); return; }
            for (int level = 1; level <= 5; level++)
                for (var listing : trades.get(level)) {
                    var p = host.requireSession().player;
                    var offer = listing.getOffer(p, p.getRandom());
                    host.out().println("  level " + level + ": " + (offer == null ? "none" : offer.getCostA() + (offer.getCostB().isEmpty() ? "" : " + " + offer.getCostB()) + " -> " + offer.getResult() + " uses " + offer.getMaxUses() + " xp " + offer.getXp()));
                }
        });
        launcher.addVerb("weather", "weather clear|rain|thunder: set the overworld's weather", (host, args) -> {
            ServerLevel level = host.requireSession().overworld;
            level.setWeatherParameters(0, 6000, !args.equals("clear"), args.equals("thunder"));
            host.log("weather " + (level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear"));
        });
        launcher.addVerb("pos", "print the player's position", (host, args) -> {
            GameSession s = host.requireSession();
            host.log("player at " + s.player.position());
        });
        launcher.addVerb("reload", "rerun the server data reload listeners and resync (like /reload)", (host, args) -> {
            GameSession s = host.requireSession();
            s.reloadServerData();
            post(host, new OnDatapackSyncEvent(s.server.getPlayerList(), null), "OnDatapackSyncEvent");
            host.log("reloaded");
        });
        launcher.addVerb("frame", "render one client frame and print the text drawn (HUD and open screen)", (host, args) -> {
            GameSession s = host.requireSession();
            if (s.client == null) throw new IllegalStateException("no client in this session");
            s.syncClient();
            s.renderFrame();
            for (String e : s.client.lastFrameEntities()) host.out().println("[frame] entity " + e);
            for (Throwable t : s.client.lastFrameErrors()) host.error("frame", t);
            String dump = net.minecraft.client.gui.GuiGraphics.lastFrameDump();
            host.out().println(dump.isEmpty() ? "[frame] (nothing drawn)" : dump.lines().map(l -> "[frame] " + l).collect(java.util.stream.Collectors.joining("\n")));
        });
    }
}
