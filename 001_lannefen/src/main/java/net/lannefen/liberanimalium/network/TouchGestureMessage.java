package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.lannefen.liberanimalium.ride.touch.TouchGestures;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

/**
 * Server-to-clients touch gesture relay. Carries the player's entity ID and a {@link
 * TouchState.Gesture}.
 *
 * <p>The server side (state write + broadcast) is exposed via {@link #show}; the client side
 * (apply) is gated on {@code Services.platform().isClient()}. {@link #handle} queues its work
 * through the packet context rather than running it directly.
 */
public class TouchGestureMessage {

    private final int playerId;
    private final TouchState.Gesture gesture;

    public TouchGestureMessage(int playerId, TouchState.Gesture gesture) {
        this.playerId = playerId;
        this.gesture = gesture;
    }

    public int playerId() {
        return playerId;
    }

    public TouchState.Gesture gesture() {
        return gesture;
    }

    /**
     * Server-side: record the gesture on the shared {@link TouchState} and send it to the clients
     * tracking the player and to the player itself.
     */
    public static void show(Player player, TouchState.Gesture gesture) {
        // Server-side state is set before the broadcast, so server logic sees the gesture without
        // waiting for any client.
        TouchState.set(player.getUUID(), false, gesture);
        FaunaNetwork.sendToClientsTrackingAndSelf(new TouchGestureMessage(player.getId(), gesture), player);
    }

    public static void encode(TouchGestureMessage msg, FriendlyByteBuf buf) {
        // Field order must match decode: the var-int entity ID first, then the gesture.
        buf.writeVarInt(msg.playerId);
        // writeEnum sends the ordinal, so reordering or inserting Gesture constants changes the
        // meaning on the wire for both sides.
        buf.writeEnum(msg.gesture);
    }

    public static TouchGestureMessage decode(FriendlyByteBuf buf) {
        return new TouchGestureMessage(buf.readVarInt(), buf.readEnum(TouchState.Gesture.class));
    }

    public static void handle(TouchGestureMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a client applies the gesture; on any other side the queued work does nothing.
            if (Services.platform().isClient()) {
                TouchGestures.accept(msg);
            }
        });
    }
}
