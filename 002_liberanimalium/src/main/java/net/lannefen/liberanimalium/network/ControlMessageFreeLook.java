package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Relays whether the rider holds the free-look key. The boolean is sent as-is and then applied, on
 * the queued work, to the rider input component of the creature the sender drives.
 */
public class ControlMessageFreeLook {
    private final boolean isFreeLooking;

    public ControlMessageFreeLook(boolean isFreeLooking) {
        this.isFreeLooking = isFreeLooking;
    }

    public static void encode(ControlMessageFreeLook msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isFreeLooking);
    }

    public static ControlMessageFreeLook decode(FriendlyByteBuf buf) {
        return new ControlMessageFreeLook(buf.readBoolean());
    }

    public static void handle(ControlMessageFreeLook msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            RiderInputComponent input = fauna.componentRegistry.get(RiderInputComponent.class);
            // The flag is written straight through, so a missed release packet leaves free look on
            // until another message arrives.
            if (input != null) input.setFreeLooking(msg.isFreeLooking);
        });
    }
}
