/*
 * Sends the rider's roll state during flight: whether rolling is active and the roll value. Both
 * are encoded in that order and applied together to the driven creature's flight rotation
 * component in queued work.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageRoll {
    private final boolean isRolling;
    private final float roll;

    public ControlMessageRoll(boolean isRolling, float roll) {
        this.isRolling = isRolling;
        this.roll = roll;
    }

    /**
     * Accessors used by handle. The fields themselves stay final.
     */
    public boolean isRolling() { return isRolling; }
    public float getRoll() { return roll; }

    public static void encode(ControlMessageRoll msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isRolling);
        buf.writeFloat(msg.roll);
    }

    public static ControlMessageRoll decode(FriendlyByteBuf buf) {
        return new ControlMessageRoll(buf.readBoolean(), buf.readFloat());
    }

    public static void handle(ControlMessageRoll msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            FaunaFlightRotationComponent rotComp = fauna.componentRegistry.get(FaunaFlightRotationComponent.class);
            if (rotComp != null) {
                // The rolling flag is set before the roll value, and both are always written
                // together, so the component never sees a new value paired with a stale flag from
                // this message.
                rotComp.setRolling(msg.isRolling());
                rotComp.setRoll(msg.getRoll());
            }
        });
    }
}
