/*
 * Predicts where a remembered creature is now by extending its last velocity from its last known
 * position.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.world.phys.Vec3;

public final class DriftEstimator implements PositionEstimator {

    public static final DriftEstimator INSTANCE = new DriftEstimator();

    private DriftEstimator() {}

    @Override
    public Vec3 estimate(Representation rep, long now, float sightRadius) {

        // While visible, time counts from the last look; otherwise from the record's age.
        long since = rep.visible()
                ? rep.sinceLook(now)
                : rep.age(now);
        // Projection stops at 40 ticks, so a record 200 ticks old drifts as if only 40 had passed.
        long lead = Math.min(since, KnowTuning.PREDICT_CAP_TICKS);

        Vec3 drift = rep.lastVelocity().scale(lead);
        double length = drift.length();
        // Drift longer than the sight radius is shortened to that radius, keeping its direction.
        if (length > sightRadius && length > 0.0) {
            drift = drift.scale(sightRadius / length);
        }
        return rep.lastKnownPos().add(drift);
    }
}
