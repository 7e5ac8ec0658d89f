/*
 * Implements the platform channel API on NeoForge custom payloads, holding every registration back
 * until the loader's payload event. channel() builds a NeoForgeChannel and records it in the
 * static CHANNELS list. Each toServer or toClient call on that channel prepares a payload type, a
 * stream codec and a handler for one message class, and queues the registrar call. When
 * register(event) runs, every recorded channel replays its queue into a registrar, and from then
 * on both new channels and new messages are refused. Sending maps the message's runtime class to
 * its payload type and hands the wrapped payload to PacketDistributor.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.net.Channel;
import net.lannefen.liberanimalium.platform.net.NetworkFactory;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class NeoForgeNetwork implements NetworkFactory {
    /** Every channel opened so far, replayed into the payload registrar when the loader fires {@code RegisterPayloadHandlersEvent}. */
    private static final List<NeoForgeChannel> CHANNELS = new ArrayList<>();

    /** Set once the loader has been handed the payloads. Anything opened afterwards has no registrar coming and is refused. */
    private static boolean handedOver;

    @Override
    public Channel channel(final ResourceLocation id, final String protocolVersion, final boolean optional) {
        // The channel is built outside the lock because construction touches no shared state; only
        // the check and the add below must be atomic with register.
        final NeoForgeChannel channel = new NeoForgeChannel(id, protocolVersion, optional);
        // Holding the CHANNELS monitor here and in register means a channel is either in the list
        // before the replay loop starts or sees handedOver as true. It also makes the non-volatile
        // flag visible across threads.
        synchronized (CHANNELS) {
            if (handedOver) {
                throw new IllegalStateException("Channel " + id
                        + " opened after NeoForge took the payloads; open it in common setup at the latest");
            }

            CHANNELS.add(channel);
        }

        return channel;
    }

    /** Registers every channel opened so far and refuses any later. */
    static void register(final RegisterPayloadHandlersEvent event) {
        synchronized (CHANNELS) {
            // The flag is set inside the same lock that guards the loop, so no channel can slip in
            // after iteration has begun.
            handedOver = true;
            for (final NeoForgeChannel channel : CHANNELS) {
                // Each channel replays only its own queued messages into a registrar built with
                // its own protocol version.
                channel.register(event);
            }
        }
    }

    /** Carries one message type under its own {@link CustomPacketPayload.Type}. */
    private record Payload<T>(CustomPacketPayload.Type<Payload<T>> type, T message) implements CustomPacketPayload {
    }

    /**
     * One channel, whose messages are held back until {@code RegisterPayloadHandlersEvent}.
     */
    private static final class NeoForgeChannel implements Channel {
        private final ResourceLocation id;
        private final String protocolVersion;
        private final boolean optional;

        /**
         * Message names already used on this channel; each name becomes the path suffix of a
         * payload id, so duplicates would collide.
         */
        private final Set<String> names = new HashSet<>();
        /**
         * Registrar calls queued by add and run once by register; the list is emptied afterwards.
         */
        private final List<Consumer<PayloadRegistrar>> pending = new ArrayList<>();
        /**
         * Maps each declared message class to its payload type. payload() reads it without the
         * channel lock on every send, hence a concurrent map.
         */
        private final Map<Class<?>, CustomPacketPayload.Type<?>> types = new ConcurrentHashMap<>();

        /**
         * Guarded by the channel monitor, since add and register are both synchronized.
         */
        private boolean registered;

        NeoForgeChannel(final ResourceLocation id, final String protocolVersion, final boolean optional) {
            this.id = id;
            this.protocolVersion = protocolVersion;
            this.optional = optional;
        }

        @Override
        public <T> void toServer(final String name, final Class<T> type, final BiConsumer<T, FriendlyByteBuf> encoder,
                                 final Function<FriendlyByteBuf, T> decoder, final BiConsumer<T, PacketContext> handler) {
            add(name, type, encoder, decoder, handler, true);
        }

        @Override
        public <T> void toClient(final String name, final Class<T> type, final BiConsumer<T, FriendlyByteBuf> encoder,
                                 final Function<FriendlyByteBuf, T> decoder, final BiConsumer<T, PacketContext> handler) {
            add(name, type, encoder, decoder, handler, false);
        }

        /**
         * Rejects, in order, a late declaration, a reused class, and an invalid or taken name,
         * before building anything.
         */
        private synchronized <T> void add(
                final String name,
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final BiConsumer<T, PacketContext> handler,
                final boolean toServer
        ) {
            if (this.registered) {
                throw new IllegalStateException("Message '" + name + "' of " + type.getName() + " added to channel " + this.id
                        + " after NeoForge took its payloads; add every message in common setup");
            }

            // A class maps to exactly one payload type, so it may be declared only once per channel.
            if (this.types.containsKey(type)) {
                throw new IllegalArgumentException(
                        "Message '" + name + "' of " + type.getName() + " reuses a class already declared on channel " + this.id
                );
            }

            // isValidPath runs first, so an invalid name is never added to names. names.add
            // returns false for a duplicate, which also throws.
            if (!ResourceLocation.isValidPath(name) || !this.names.add(name)) {
                throw new IllegalArgumentException(
                        "Message name '" + name + "' of " + type.getName() + " is not a valid resource path, or is taken on this channel"
                );
            }

            // For example, channel id liberanimalium:main with name sync gives the payload id
            // liberanimalium:main/sync.
            final CustomPacketPayload.Type<Payload<T>> payloadType = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    this.id.getNamespace(),
                    this.id.getPath() + "/" + name
            ));

            // Only the inner message is written to the buffer. The decoder rewraps it under the
            // same payloadType, so a decoded payload reports the type it was registered under.
            final StreamCodec<FriendlyByteBuf, Payload<T>> codec = StreamCodec.of(
                    (buffer, payload) -> encoder.accept(payload.message(), buffer),
                    buffer -> new Payload<>(payloadType, decoder.apply(buffer))
            );

            // Received payloads are unwrapped, and the handler gets a context that knows whether
            // this message travels to the server.
            final IPayloadHandler<Payload<T>> payloadHandler = (payload, context) -> handler.accept(
                    payload.message(),
                    new NeoForgeContext(context, toServer)
            );

            // The class is mapped only after every check has passed, so a rejected declaration
            // leaves no entry behind.
            this.types.put(type, payloadType);
            // The lambda captures the prepared type, codec and handler, so register only needs to
            // pick the direction-specific registrar method.
            this.pending.add(toServer
                    ? registrar -> registrar.playToServer(payloadType, codec, payloadHandler)
                    : registrar -> registrar.playToClient(payloadType, codec, payloadHandler));
        }

        /** Replays every message added so far into the loader's registrar, then allows no more. */
        synchronized void register(final RegisterPayloadHandlersEvent event) {
            // Set before replaying; because this method is synchronized, no add can run between
            // the flag and the loop.
            this.registered = true;
            // Handlers run on the network thread, which is why handlers use
            // PacketContext.enqueueWork for work that must run on the main thread.
            PayloadRegistrar registrar = event.registrar(this.protocolVersion).executesOn(HandlerThread.NETWORK);
            if (this.optional) {
                // optional() returns a registrar rather than changing this one, so its result is
                // kept and applies to every message replayed below.
                registrar = registrar.optional();
            }

            for (final Consumer<PayloadRegistrar> registration : this.pending) {
                registration.accept(registrar);
            }

            // Clearing drops the captured codecs and handlers; a second call would register
            // nothing.
            this.pending.clear();
        }

        /**
         * The lookup uses the exact runtime class, so an instance of a subclass of a declared
         * class is not found and throws.
         */
        private CustomPacketPayload payload(final Object message) {
            @SuppressWarnings("unchecked")
            final CustomPacketPayload.Type<Payload<Object>> type =
                    (CustomPacketPayload.Type<Payload<Object>>) this.types.get(message.getClass());

            if (type == null) {
                throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " for channel " + this.id);
            }

            // The unchecked cast holds because the type was stored under this very class in add.
            return new Payload<>(type, message);
        }

        @Override
        public void sendToServer(final Object message) {
            PacketDistributor.sendToServer(payload(message));
        }

        @Override
        public void sendToPlayer(final Object message, final ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, payload(message));
        }

        @Override
        public void sendToAll(final Object message) {
            PacketDistributor.sendToAllPlayers(payload(message));
        }

        @Override
        public void sendToTracking(final Object message, final Entity entity) {
            PacketDistributor.sendToPlayersTrackingEntity(entity, payload(message));
        }

        @Override
        public void sendToTrackingAndSelf(final Object message, final Entity entity) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload(message));
        }

        @Override
        public void sendToNear(final Object message, final ServerLevel level, final double x, final double y, final double z, final double radius) {
            // A null excluded player means no one within the radius is skipped.
            PacketDistributor.sendToPlayersNear(level, null, x, y, z, radius, payload(message));
        }
    }

    /** The delivered context, with the direction already known to the channel. */
    private record NeoForgeContext(IPayloadContext context, boolean toServer) implements PacketContext {
        @Override
        public void enqueueWork(final Runnable work) {
            this.context.enqueueWork(work);
        }

        @Override
        @Nullable
        public ServerPlayer sender() {
            // Only messages sent to the server have a sender, and only when the context's player
            // is a ServerPlayer. Otherwise this returns null.
            return this.toServer && this.context.player() instanceof ServerPlayer player ? player : null;
        }
    }
}
