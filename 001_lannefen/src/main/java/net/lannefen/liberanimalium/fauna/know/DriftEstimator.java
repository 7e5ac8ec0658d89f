/*
 * Predicts where a known thing is now by moving its last known position along its last velocity.
 * The velocity is multiplied by the ticks elapsed, capped at PREDICT_CAP_TICKS, and the resulting
 * step is clipped to the sense radius.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.world.phys.Vec3;

/** Velocity carried forward from the last known position, bounded at the sight
 *  radius. */
public final class DriftEstimator implements PositionEstimator {

    public static final DriftEstimator INSTANCE = new DriftEstimator();

    private DriftEstimator() {
    }

    @Override
    public Vec3 estimate(Representation rep, long now, float senseRadius) {
        long since = rep.visible() ? rep.sinceLook(now) : rep.age(now);
        // Short predictions only.
        long lead = Math.min(since, KnowTuning.PREDICT_CAP_TICKS);
        Vec3 v = rep.lastVelocity();
        double dx = v.x * lead;
        double dy = v.y * lead;
        double dz = v.z * lead;
        double mag2 = dx * dx + dy * dy + dz * dz;
        // With zero velocity or zero lead, the last known position comes back unchanged.
        if (mag2 <= 0) {
            return rep.lastKnownPos();
        }
        // Example: velocity (0.5, 0, 0) over a 40-tick lead gives a step of 20. With radius 16 the
        // step is scaled by 0.8 to length 16, keeping its direction.
        if (mag2 > (double) senseRadius * senseRadius) {
            double scale = senseRadius / Math.sqrt(mag2);
            dx *= scale;
            dy *= scale;
            dz *= scale;
        }
        return rep.lastKnownPos().add(dx, dy, dz);
    }
}
