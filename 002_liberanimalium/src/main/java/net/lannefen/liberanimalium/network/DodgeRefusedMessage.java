/*
 * Carries a body's entity id from server to client as a single VarInt. On receipt the handler
 * queues a task that, on the client side only, passes the id to RideClientEvents.dodgeRefused.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.lannefen.liberanimalium.ride.client.RideClientEvents;
import net.minecraft.network.FriendlyByteBuf;

/**
 * S2C: the server refused a dodge request for the given body.
 */
public class DodgeRefusedMessage {

    private final int bodyId;

    public DodgeRefusedMessage(int bodyId) { this.bodyId = bodyId; }

    public static void encode(DodgeRefusedMessage msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.bodyId);
    }

    public static DodgeRefusedMessage decode(FriendlyByteBuf buf) {
        return new DodgeRefusedMessage(buf.readVarInt());
    }

    public static void handle(DodgeRefusedMessage msg, PacketContext ctx) {
        // The platform check runs inside the queued task. On a non-client side the message is
        // still decoded but has no effect.
        ctx.enqueueWork(() -> {
            if (Services.platform().isClient()) {
                RideClientEvents.dodgeRefused(msg.bodyId);
            }
        });
    }
}
