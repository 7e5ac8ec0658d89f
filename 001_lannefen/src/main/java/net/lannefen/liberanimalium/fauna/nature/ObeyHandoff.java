package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.arbiter.Arbiter;
import net.lannefen.liberanimalium.fauna.behavior.Obey;
import net.lannefen.liberanimalium.fauna.drive.RestDrive;
import net.lannefen.liberanimalium.fauna.drive.ThreatDrive;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.minecraft.world.phys.Vec3;

/**
 * The natural's wiring of the standing orders onto {@link Obey}.
 *
 * Passes the owner's order, position and crouch, where a STAY post is held and how near is good enough,
 * and whether the animal is drowsy.
 */
public final class ObeyHandoff implements Handoff {
    private final Obey obey;

    public ObeyHandoff(final Obey obey) {
        this.obey = obey;
    }

    @Override
    public void brief(final HandoffContext ctx) {
        final AnimalHandle handle = ctx.handle();
        final UUID ownerId = Halter.of(handle).ownerId();
        // The post counts as held within the same tolerance as arrival anywhere else.
        obey.holdPostWithin(Ground.arrivalTolerance(handle));
        obey.ownerCrouching(Halter.of(handle).ownerCrouching());
        //drowsy: some drowsiness, and fear below the barrier that drowsiness sets
        final float rest = RestDrive.drowsiness(ctx.drives());
        // Drowsiness must exceed 0.02, and fear must sit strictly below the barrier that this
        // drowsiness sets.
        obey.drowsy(rest > 0.02f
                && ThreatDrive.fear(ctx.drives())
                   < Arbiter.preemptBarrier(rest));
        // A kept post is re-placed every tick; null passes through when no post is kept.
        final Vec3 seen = post(handle, ctx.knowledge().obedience()
                .post());
        obey.ordered(
                Halter.of(handle).order(), ownerId,
                Halter.of(handle).ownerPosition(), seen,
                //ridden by the owner
                ownerId != null && Halter.of(handle).riddenBy(ownerId));
    }

    /** The kept post placed for the animal now, or null when no post is kept. */
    @Nullable
    private static Vec3 post(final AnimalHandle handle, @Nullable final Vec3 seen) {
        if (seen == null) {
            return null;
        }
        return handle.placeNow(seen);
    }
}
