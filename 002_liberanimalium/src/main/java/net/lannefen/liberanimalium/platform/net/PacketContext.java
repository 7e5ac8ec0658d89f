package net.lannefen.liberanimalium.platform.net;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * What a received message ran against.
 */
public interface PacketContext {
    /**
     * Runs a block on the main thread of the side this message arrived on.
     */
    void enqueueWork(Runnable work);

    /**
     * The player this arrived from, for messages sent to the server; otherwise null.
     */
    @Nullable
    ServerPlayer sender();
}
