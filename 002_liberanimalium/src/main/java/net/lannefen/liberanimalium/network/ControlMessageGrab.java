/*
 * Forwards the rider's grab key edge to the driven creature's grip logic. The boolean is encoded
 * alone, and handle passes it to the creature's grip component in queued work.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/** The rider just pressed or released the grab key, while driving. */
public class ControlMessageGrab {
    private final boolean down;

    public ControlMessageGrab(boolean down) {
        this.down = down;
    }

    public static void encode(ControlMessageGrab msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.down);
    }

    public static ControlMessageGrab decode(FriendlyByteBuf buf) {
        return new ControlMessageGrab(buf.readBoolean());
    }

    public static void handle(ControlMessageGrab msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            // The grip is reached through fauna.grip() rather than the component registry. A null
            // grip simply drops the key event.
            GripComponent grip = fauna.grip();
            if (grip != null) grip.riderKey(msg.down);
        });
    }
}
