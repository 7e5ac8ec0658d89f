package net.lannefen.liberanimalium.platform.net;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A network channel.
 */
public interface Channel {
    /** Declares a message the client sends and the server handles. */
    <T> void toServer(String name, Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, PacketContext> handler);

    /** Declares a message the server sends and the client handles. */
    <T> void toClient(String name, Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, PacketContext> handler);

    /**
     * Sends a message to the server.
     */
    void sendToServer(Object message);

    /**
     * The message's class must be one declared on this channel.
     */
    void sendToPlayer(Object message, ServerPlayer player);

    void sendToAll(Object message);

    /**
     * Reaches players tracking the entity but not the entity itself; use sendToTrackingAndSelf for
     * that.
     */
    void sendToTracking(Object message, Entity entity);

    void sendToTrackingAndSelf(Object message, Entity entity);

    /**
     * Reaches players in the given level within radius of the point x, y, z.
     */
    void sendToNear(Object message, ServerLevel level, double x, double y, double z, double radius);
}
