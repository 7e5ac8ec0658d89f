/*
 * Asks the server to make the driven creature dodge to one side. A side and a gain are encoded,
 * and handle forwards them to the creature's roll component in queued work. It does nothing when
 * the sender drives nothing or the roll component is absent.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageDodge {
    private final int side;
    private final float gain;

    public ControlMessageDodge(int side, float gain) {
        this.side = side;
        this.gain = gain;
    }

    public static void encode(ControlMessageDodge msg, FriendlyByteBuf buf) {
        // writeByte keeps only the low 8 bits and readByte sign-extends, so side survives only
        // within -128..127. For example, 255 arrives as -1.
        buf.writeByte(msg.side);
        buf.writeFloat(msg.gain);
    }

    public static ControlMessageDodge decode(FriendlyByteBuf buf) {
        return new ControlMessageDodge(buf.readByte(), buf.readFloat());
    }

    public static void handle(ControlMessageDodge msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            RollComponent roll = fauna.componentRegistry.get(RollComponent.class);
            if (roll != null) roll.serverDodge(msg.side, msg.gain);
        });
    }
}
