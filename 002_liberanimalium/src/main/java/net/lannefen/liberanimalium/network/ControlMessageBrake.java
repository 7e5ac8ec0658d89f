/*
 * Relays the rider's brake key state. The one boolean is written and read back unchanged, then
 * applied in queued work to the rider input component of the creature the sender is driving.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageBrake {
    private final boolean isBraking;

    public ControlMessageBrake(boolean isBraking) {
        this.isBraking = isBraking;
    }

    public static void encode(ControlMessageBrake msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isBraking);
    }

    public static ControlMessageBrake decode(FriendlyByteBuf buf) {
        return new ControlMessageBrake(buf.readBoolean());
    }

    public static void handle(ControlMessageBrake msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            // No driven creature means nothing to brake. A creature lacking the input component is
            // also skipped without error.
            if (fauna == null) return;
            RiderInputComponent input = fauna.componentRegistry.get(RiderInputComponent.class);
            if (input != null) input.setBraking(msg.isBraking);
        });
    }
}
