/*
 * Forwards a struggle direction from a player held in a creature's grip. The direction is sent as
 * a byte ordinal, and handle locates the creature holding the sender rather than one the sender
 * drives.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.lannefen.liberanimalium.qte.QteInput;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class ControlMessageStruggle {
    private final QteInput.Dir dir;

    public ControlMessageStruggle(QteInput.Dir dir) {
        this.dir = dir;
    }

    public static void encode(ControlMessageStruggle msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.dir.ordinal());
    }

    public static ControlMessageStruggle decode(FriendlyByteBuf buf) {
        int ordinal = buf.readByte();
        QteInput.Dir[] arr = QteInput.Dir.values();
        // readByte is signed, and floorMod folds any value into 0..length-1 so the lookup cannot
        // go out of bounds. For example, with n directions, -1 maps to n-1 and n maps to 0.
        return new ControlMessageStruggle(arr[Math.floorMod(ordinal, arr.length)]);
    }

    public static void handle(ControlMessageStruggle msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            if (player == null) return;
            // The grip holder of the player is looked up here, not a ridden or driven creature, so
            // this works while the player is being carried.
            FaunaBase fauna = Grip.holderOf(player);
            GripComponent grip = fauna == null ? null : fauna.grip();
            if (grip != null) grip.struggle(player, msg.dir);
        });
    }
}
