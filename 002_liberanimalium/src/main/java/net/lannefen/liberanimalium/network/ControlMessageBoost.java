/*
 * Relays the rider's boost key state to the server. decode rebuilds the single boolean. handle, in
 * the queued work, finds the creature the sender drives and sets the boosting flag on its rider
 * input component.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageBoost {
    private final boolean isBoosting;

    public ControlMessageBoost(boolean isBoosting) {
        this.isBoosting = isBoosting;
    }

    public static void encode(ControlMessageBoost msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isBoosting);
    }

    public static ControlMessageBoost decode(FriendlyByteBuf buf) {
        return new ControlMessageBoost(buf.readBoolean());
    }

    public static void handle(ControlMessageBoost msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            // A sender that drives no creature, or a creature without a rider input component,
            // leaves all state unchanged and the packet is dropped.
            if (fauna == null) return;
            RiderInputComponent input = fauna.componentRegistry.get(RiderInputComponent.class);
            if (input != null) input.setBoosting(msg.isBoosting);
        });
    }
}
