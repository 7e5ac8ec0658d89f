// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what this project calls.
// Holds levels (the overworld always), the player list and the command dispatcher; tickServer ticks the levels.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, AutoCloseable {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final Deque<Runnable> pendingTasks = new ArrayDeque<>();
    private final List<Consumer<MinecraftServer>> preTickListeners = new ArrayList<>();
    private final List<Consumer<MinecraftServer>> postTickListeners = new ArrayList<>();
    private final long seed;
    private int tickCount;
    private final long[] tickTimesNanos = new long[100];
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private boolean pvp = true;
    private boolean running = true;
    /** Everything sent to the server console (command output run as the server), oldest first. */
    public final List<Component> consoleLog = new ArrayList<>();

    private final Map<ResourceKey<Level>, net.minecraft.nbt.CompoundTag> savedData;

    public MinecraftServer() { this(0L); }

    public MinecraftServer(long seed) { this(seed, Map.of()); }

    /** Stand-in: a server whose levels start from saved data stores (DimensionDataStorage#storedData), as after a restart. */
    public MinecraftServer(long seed, Map<ResourceKey<Level>, net.minecraft.nbt.CompoundTag> savedData) {
        Bootstrap.bootStrap();
        this.seed = seed;
        this.savedData = savedData;
        // Only the overworld exists at first, and others come from createLevel calls; Minecraft
        // creates a level for each dimension in its level stem registry while starting.
        createLevel(Level.OVERWORLD);
    }

    /** Adds (or returns) the level of a dimension. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel existing = levels.get(dimension);
        if (existing != null) return existing;
        net.minecraft.nbt.CompoundTag stored = savedData.get(dimension);
        ServerLevel level = new ServerLevel(this, dimension, seed, stored == null ? new net.minecraft.world.level.storage.DimensionDataStorage()
                : new net.minecraft.world.level.storage.DimensionDataStorage(stored.copy(), registryAccess()));
        levels.put(dimension, level);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(level));
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /**
     * Returns a copy, so levels added during a loop are not seen; Minecraft returns the map's live
     * values.
     */
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public GameRules getGameRules() { return gameRules; }

    public RegistryAccess registryAccess() { return RegistryAccess.builtIn(); }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    /** Mean wall time of the last 100 server ticks. */
    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimesNanos.length);
        if (n == 0) return 0L;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return sum / n;
    }

    public int getTickCount() { return tickCount; }

    public boolean isPvpAllowed() { return pvp; }

    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }

    public boolean isDedicatedServer() { return false; }

    public boolean isRunning() { return running; }

    /**
     * The wait argument is ignored; in Minecraft, halt with wait set also joins the server thread.
     */
    public void halt(boolean wait) { running = false; }

    /** Listeners run at the start (pre) or end (post) of every tickServer call; the platform layer posts its tick events here. */
    public void addTickListener(boolean post, Consumer<MinecraftServer> listener) {
        (post ? postTickListeners : preTickListeners).add(listener);
    }

    /** One server tick: queued tasks, then every level's tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        for (Consumer<MinecraftServer> l : List.copyOf(preTickListeners)) l.accept(this);
        runPendingTasks();
        // Only levels, tasks and listeners are ticked; Minecraft's tick also runs functions,
        // network connections and the player list.
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        for (Consumer<MinecraftServer> l : List.copyOf(postTickListeners)) l.accept(this);
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    /** Ticks the server n times. */
    public void tickServer(int ticks) {
        for (int i = 0; i < ticks; i++) tickServer(() -> true);
    }

    /**
     * Always queues until the next tickServer or runPendingTasks, unlike Minecraft, which runs the
     * task at once when called on the server thread.
     */
    public void execute(Runnable task) { pendingTasks.add(task); }

    public void runPendingTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /** Saves every level's saved data into its storage's NBT store. */
    public void saveAllData() {
        for (ServerLevel level : getAllLevels()) level.getDataStorage().save();
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        Vec3 at = overworld == null ? Vec3.ZERO : Vec3.atLowerCornerOf(overworld.getSharedSpawnPos());
        return new CommandSourceStack(this, at, overworld, Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        consoleLog.add(message);
        System.out.println("[Server] " + message.getString());
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }

    @Override
    public void close() {
        if (!running && levels.isEmpty()) return;
        running = false;
        // Only posts Unload for each level without saving anything, unlike Minecraft's shutdown,
        // which saves the levels and players.
        for (ServerLevel level : getAllLevels()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        }
    }

    public Collection<ServerLevel> levels() { return levels.values(); }
}
