/*
 * Encodes a player's entity id as a var int followed by the touch gesture, reads them back in that
 * order, and on the main thread passes the whole message to TouchGestures only when running on a
 * client.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.lannefen.liberanimalium.ride.touch.TouchGestures;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: a touch gesture made by the given player, handed to {@link TouchGestures}
 * on the client.
 */
public class TouchGestureMessage {

    private final int playerId;
    private final TouchState.Gesture gesture;

    public TouchGestureMessage(int playerId, TouchState.Gesture gesture) {
        this.playerId = playerId;
        this.gesture = gesture;
    }

    public int playerId() { return playerId; }

    public TouchState.Gesture gesture() { return gesture; }

    public static void encode(TouchGestureMessage msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.playerId);
        // writeEnum sends the gesture's ordinal, so decoding depends on TouchState.Gesture having
        // the same order on both sides.
        buf.writeEnum(msg.gesture);
    }

    public static TouchGestureMessage decode(FriendlyByteBuf buf) {
        return new TouchGestureMessage(buf.readVarInt(), buf.readEnum(TouchState.Gesture.class));
    }

    public static void handle(TouchGestureMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (Services.platform().isClient()) {
                TouchGestures.accept(msg);
            }
        });
    }
}
