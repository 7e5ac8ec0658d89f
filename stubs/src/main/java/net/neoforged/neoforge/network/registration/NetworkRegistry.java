// Stand-in for NeoForge's network registry: payload types by id, and in-process delivery between the one client and the server.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** One registered payload type. A null handler means the payload may not travel that way. */
    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                        IPayloadHandler<?> serverHandler, IPayloadHandler<?> clientHandler,
                        String version, boolean optional, HandlerThread thread) {
    }

    private static final Map<ResourceLocation, Entry> PAYLOADS = new LinkedHashMap<>();
    private static boolean frozen;

    // The single in-process connection: the server-side player and the client-side player of the one client.
    private static ServerPlayer connectedServerPlayer;
    private static Player connectedClientPlayer;

    private NetworkRegistry() {
    }

    static synchronized void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                                      IPayloadHandler<?> serverHandler, IPayloadHandler<?> clientHandler,
                                      String version, boolean optional, HandlerThread thread) {
        if (frozen) throw new IllegalStateException("Payload " + type.id() + " registered after RegisterPayloadHandlersEvent");
        if (PAYLOADS.containsKey(type.id())) throw new IllegalArgumentException("Payload " + type.id() + " registered twice");
        PAYLOADS.put(type.id(), new Entry(type, codec, serverHandler, clientHandler, version, optional, thread));
    }

    public static synchronized void freeze() {
        frozen = true;
    }

    public static synchronized Collection<Entry> payloads() {
        return List.copyOf(PAYLOADS.values());
    }

    /** Host side: the client has joined; payloads now travel between these two players. */
    public static synchronized void connect(ServerPlayer serverPlayer, Player clientPlayer) {
        connectedServerPlayer = serverPlayer;
        connectedClientPlayer = clientPlayer;
    }

    public static synchronized void disconnect() {
        connectedServerPlayer = null;
        connectedClientPlayer = null;
    }

    /**
     * Players payloads can be sent to: every player of the server once the client has joined. Only the
     * connected one has a client that handles them; the others just record them on their connection.
     */
    public static synchronized List<ServerPlayer> connectedPlayers() {
        if (connectedServerPlayer == null) return List.of();
        return new ArrayList<>(connectedServerPlayer.getServer().getPlayerList().getPlayers());
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender;
        synchronized (NetworkRegistry.class) {
            sender = connectedServerPlayer;
        }
        if (sender == null) throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: not connected");
        deliver(payload, true, sender);
    }

    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        if (target.connection != null) target.connection.send(payload);
        Player client;
        synchronized (NetworkRegistry.class) {
            if (target != connectedServerPlayer) return;
            client = connectedClientPlayer;
        }
        if (client == null) return;
        deliver(payload, false, client);
    }

    /** The server opened a menu for this player: the connected client builds its menu from the extra data and opens its screen. */
    public static void openScreenOnClient(ServerPlayer target, int containerId, net.minecraft.world.inventory.MenuType<?> type,
                                          net.minecraft.network.chat.Component title, RegistryFriendlyByteBuf extraData) {
        Player client;
        synchronized (NetworkRegistry.class) {
            if (target != connectedServerPlayer) return;
            client = connectedClientPlayer;
        }
        if (!(client instanceof net.minecraft.client.player.LocalPlayer)) return;
        RegistryFriendlyByteBuf copy = new RegistryFriendlyByteBuf(extraData.unwrap().copy(), client.registryAccess());
        net.minecraft.client.gui.screens.MenuScreens.openFromServer(type, net.minecraft.client.Minecraft.getInstance(), containerId, title, copy);
    }

    /** The server-side player of the connected client player, or null. */
    public static synchronized ServerPlayer serverPlayerOf(Player clientPlayer) {
        return clientPlayer == connectedClientPlayer ? connectedServerPlayer : null;
    }

    /** The client closed its menu: the server player closes the matching one. */
    public static void closeContainerOnServer(Player clientPlayer) {
        ServerPlayer server;
        synchronized (NetworkRegistry.class) {
            if (clientPlayer != connectedClientPlayer) return;
            server = connectedServerPlayer;
        }
        if (server != null) server.doCloseContainer();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, boolean toServer, Player receiver) {
        Entry entry;
        synchronized (NetworkRegistry.class) {
            entry = PAYLOADS.get(payload.type().id());
        }
        if (entry == null) throw new IllegalStateException("Unknown payload " + payload.type().id() + "; it was never registered");
        IPayloadHandler handler = toServer ? entry.serverHandler() : entry.clientHandler();
        if (handler == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the " + (toServer ? "server" : "client"));
        }
        // Through the codec and back, as over a real connection.
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, receiver.registryAccess());
            StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
            codec.encode(buf, payload);
            CustomPacketPayload decoded = codec.decode(buf);
            if (raw.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + ": codec left " + raw.readableBytes() + " bytes unread");
            }
            Context context = new Context(receiver, toServer);
            handler.handle(decoded, context);
            context.runQueued();
        } finally {
            raw.release();
        }
    }

    private static final class Context implements IPayloadContext {
        private final Player player;
        private final boolean toServer;
        private final List<Runnable> queued = new ArrayList<>();

        Context(Player player, boolean toServer) {
            this.player = player;
            this.toServer = toServer;
        }

        @Override
        public Player player() {
            return player;
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (toServer) sendToClient((ServerPlayer) player, payload);
            else sendToServer(payload);
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return enqueueWork(() -> {
                task.run();
                return null;
            });
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            CompletableFuture<T> future = new CompletableFuture<>();
            queued.add(() -> {
                try {
                    future.complete(task.get());
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                    throw e;
                }
            });
            return future;
        }

        @Override
        public boolean isServerbound() {
            return toServer;
        }

        // The "main thread" work runs right after the handler returns: there is only one thread here.
        void runQueued() {
            while (!queued.isEmpty()) queued.remove(0).run();
        }
    }
}
