package net.lannefen.bookofdragons.network.message;

import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player to server: asks for the list of wild dragons the player has painted. It carries nothing; the answer
 * is built for the sender only, so it can only ever read that player's own list.
 */
public class RequestPaintedMessage {
    /**
     * The message has no payload. Nothing is written, and decode reads nothing.
     */
    public static void encode(RequestPaintedMessage message, FriendlyByteBuf buffer) {}

    public static RequestPaintedMessage decode(FriendlyByteBuf buffer) {
        return new RequestPaintedMessage();
    }

    public static void handle(RequestPaintedMessage message, PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.sender();
            if (player == null) return;
            // The list is built from the sender alone, so no field of the message can steer it to
            // another player.
            ControlNetwork.sendToPlayer(PaintedDragonsMessage.of(player), player);
        });
    }
}
