/*
 * Reports a collision of the driven creature with a wall. The server uses the severity only as a
 * gate before posing the creature in its wall-hit pose for a push-off period.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.locomotion.RideTuning;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

public class ControlMessageWallHit {
    private final float severity;

    public ControlMessageWallHit(float severity) {
        this.severity = severity;
    }

    public static void encode(ControlMessageWallHit msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.severity);
    }

    public static ControlMessageWallHit decode(FriendlyByteBuf buf) {
        return new ControlMessageWallHit(buf.readFloat());
    }

    public static void handle(ControlMessageWallHit msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            FaunaBase fauna = RiderPackets.driven(ctx.sender());
            if (fauna == null) return;
            // Severity is clamped into 0..2.5. For example, -1 becomes 0 and is rejected below,
            // while 3 becomes 2.5 and passes. The ratio's size does not change the result.
            float ratio = Mth.clamp(msg.severity, 0f, 2.5f);
            if (ratio <= 0f) return;
            // Hold length is the species' push-off ticks from its body plan plus the ride tuning's
            // push-off ticks for this creature.
            int holdTicks = BodyPlans.pushOffTicks(fauna.animSpeciesId()) + RideTuning.pushOffTicks(fauna);
            fauna.wallHitPoseFor(holdTicks);
        });
    }
}
