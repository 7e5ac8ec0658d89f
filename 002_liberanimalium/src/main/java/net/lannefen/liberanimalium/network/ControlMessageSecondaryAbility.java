/*
 * Tells the server the rider triggered the creature's secondary ability. The message has no
 * payload: encode writes nothing and decode simply creates a new instance.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageSecondaryAbility {
    public static void encode(ControlMessageSecondaryAbility msg, FriendlyByteBuf buf) {}

    public static ControlMessageSecondaryAbility decode(FriendlyByteBuf buf) {
        return new ControlMessageSecondaryAbility();
    }

    public static void handle(ControlMessageSecondaryAbility msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            // The sender is passed on so the creature can act on behalf of the player who pressed
            // the key.
            fauna.activateSecondaryAbility(ctx.sender());
        });
    }
}
