/*
 * Lets a sending player switch their own fauna debug flag. One boolean crosses the wire, and the
 * server stores it under the sender's UUID through FaunaDebug.setEnabled.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.fauna.debug.FaunaDebug;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class FaunaDebugToggleMessage {

    private final boolean enabled;

    public FaunaDebugToggleMessage(boolean enabled) { this.enabled = enabled; }

    public static void encode(FaunaDebugToggleMessage msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static FaunaDebugToggleMessage decode(FriendlyByteBuf buf) {
        return new FaunaDebugToggleMessage(buf.readBoolean());
    }

    public static void handle(FaunaDebugToggleMessage msg, PacketContext ctx) {
        // In a production environment the message is dropped before any work is queued, so the
        // toggle only takes effect outside production.
        if (Services.platform().isProduction()) return;
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            // A null sender means there is no player to key the flag by, so nothing is stored.
            if (player == null) return;
            FaunaDebug.setEnabled(player.getUUID(), msg.enabled);
        });
    }
}
