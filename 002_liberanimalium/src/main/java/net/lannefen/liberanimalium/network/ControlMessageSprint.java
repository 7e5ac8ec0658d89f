/*
 * Relays the rider's sprint request, and the server decides whether sprinting is actually allowed.
 * handle sets the driven creature's rider input sprint flag to the request combined with the
 * creature's needs system and the running cripple rule.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageSprint {
    private final boolean isSprinting;

    public ControlMessageSprint(boolean isSprinting) {
        this.isSprinting = isSprinting;
    }

    public static void encode(ControlMessageSprint msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isSprinting);
    }

    public static ControlMessageSprint decode(FriendlyByteBuf buf) {
        return new ControlMessageSprint(buf.readBoolean());
    }

    public static void handle(ControlMessageSprint msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            RiderInputComponent input = fauna.componentRegistry.get(RiderInputComponent.class);
            // Without the input component, the needs and cripple checks below are never run.
            if (input == null) return;
            // Evaluation short-circuits. A release (false) clears sprinting without consulting
            // anything else. A press becomes false when the creature has no needs system,
            // canSprint is false, or running is refused. For example, a tired creature turns a
            // press into setSprinting(false).
            input.setSprinting(msg.isSprinting
                    && fauna.getNeedsSystem() != null
                    && fauna.getNeedsSystem().canSprint()
                    && !IncapacitationComponent.refuses(fauna, ctx.sender(), CrippledFeature.RUNNING));
        });
    }
}
