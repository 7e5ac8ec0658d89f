/*
 * Relays the rider's primary attack button to the driven creature. After the press is checked
 * against the breath cripple rule, handle picks a route by the kind of attack handler registered.
 * An OmniAttackHandler is driven through the creature's trigger hold. Any other handler receives
 * the press state directly.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.ranged.IPrimaryAttackHandler;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessagePrimaryAttack {
    private final boolean pressed;

    public ControlMessagePrimaryAttack(boolean pressed) {
        this.pressed = pressed;
    }

    public static void encode(ControlMessagePrimaryAttack msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.pressed);
    }

    public static ControlMessagePrimaryAttack decode(FriendlyByteBuf buf) {
        return new ControlMessagePrimaryAttack(buf.readBoolean());
    }

    public static void handle(ControlMessagePrimaryAttack msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            // Only a press is checked against the crippled breath feature. A refused press is
            // dropped, and a release always goes through.
            if (msg.pressed && IncapacitationComponent.refuses(fauna, ctx.sender(), CrippledFeature.BREATH)) return;
            IPrimaryAttackHandler handler = fauna.componentRegistry.get(IPrimaryAttackHandler.class);
            // For an OmniAttackHandler the handler itself is bypassed: the creature holds or
            // releases its trigger, and the handler is expected to read that state.
            if (handler instanceof OmniAttackHandler) {
                fauna.holdTrigger(msg.pressed);
            } else if (handler != null) {
                // This branch is reached only for non-null, non-omni handlers. A creature with no
                // handler ignores the button altogether.
                handler.handlePlayerAttack(msg.pressed);
            }
        });
    }
}
