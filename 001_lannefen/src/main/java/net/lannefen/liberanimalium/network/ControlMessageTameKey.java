/*
 * Carries a tame-key direction from the rider to the server in one byte. Unlike the fins and lock
 * messages, it resolves the body through RiderPackets.ridden rather than driven. It then hands the
 * direction to the body's RiderInputComponent, if that component is present.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/** A tame-key press from the rider, passed to the ridden body's rider input. */
public class ControlMessageTameKey {
    private final int dir;

    public ControlMessageTameKey(int dir) { this.dir = dir; }

    public static void encode(ControlMessageTameKey message, FriendlyByteBuf buffer) {
        // writeByte keeps only the low eight bits. readByte sign-extends them, so values from -128
        // to 127 round-trip, while 255 arrives as -1 and 256 as 0.
        buffer.writeByte(message.dir);
    }

    public static ControlMessageTameKey decode(FriendlyByteBuf buffer) {
        return new ControlMessageTameKey(buffer.readByte());
    }

    public static void handle(ControlMessageTameKey message, PacketContext context) {
        context.enqueueWork(() -> {
            // The ridden lookup is used here, not the driven one the other controls use.
            FaunaBase body = RiderPackets.ridden(context.sender());
            if (body == null) return;
            RiderInputComponent riderInput = body.componentRegistry.get(RiderInputComponent.class);
            if (riderInput != null) riderInput.pressTameKey(message.dir);
        });
    }
}
