/*
 * Syncs the rider's throttle state to the driven creature. It carries the throttle level plus the
 * accelerate and decelerate flags, encoded and decoded in that fixed order. The server applies all
 * three to the creature itself in queued work, not through a component.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageThrottleSync {
    private final float throttleLevel;
    private final boolean isAccelerating;
    private final boolean isDecelerating;

    public ControlMessageThrottleSync(float throttleLevel, boolean isAccelerating, boolean isDecelerating) {
        this.throttleLevel = throttleLevel;
        this.isAccelerating = isAccelerating;
        this.isDecelerating = isDecelerating;
    }

    public static void encode(ControlMessageThrottleSync msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.throttleLevel);
        buf.writeBoolean(msg.isAccelerating);
        buf.writeBoolean(msg.isDecelerating);
    }

    public static ControlMessageThrottleSync decode(FriendlyByteBuf buf) {
        // The two booleans are read in the order written: accelerating first, then decelerating.
        // Swapping them here would invert the controls.
        return new ControlMessageThrottleSync(buf.readFloat(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(ControlMessageThrottleSync msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            // The level is passed through without clamping here, so any range checks belong to
            // setThrottleLevel.
            fauna.setThrottleLevel(msg.throttleLevel);
            fauna.setAccelerating(msg.isAccelerating);
            fauna.setDecelerating(msg.isDecelerating);
        });
    }
}
