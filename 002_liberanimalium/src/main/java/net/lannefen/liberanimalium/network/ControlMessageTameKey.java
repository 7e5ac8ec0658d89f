/*
 * Passes one tame key press from the rider to the server. The letter is encoded as a byte and
 * handed, in queued work, to the rider input component of the creature the sender rides.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageTameKey {
    private final int letter;

    public ControlMessageTameKey(int letter) {
        this.letter = letter;
    }

    public static void encode(ControlMessageTameKey msg, FriendlyByteBuf buf) {
        // Only the low 8 bits of letter are sent, and decode reads them back sign-extended into
        // -128..127.
        buf.writeByte(msg.letter);
    }

    public static ControlMessageTameKey decode(FriendlyByteBuf buf) {
        return new ControlMessageTameKey(buf.readByte());
    }

    public static void handle(ControlMessageTameKey msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // ridden is used here instead of driven, so a rider who is not driving can still send
            // tame keys.
            FaunaBase fauna = RiderPackets.ridden(ctx.sender());
            if (fauna == null) return;
            RiderInputComponent input = fauna.componentRegistry.get(RiderInputComponent.class);
            if (input != null) input.pressTameKey(msg.letter);
        });
    }
}
