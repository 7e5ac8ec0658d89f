/*
 * Summarises the PACK-related creatures an animal knows. heading and movingShare weigh members by
 * how well each is currently found, while fleeing counts each recently startled member equally.
 * All three use only horizontal velocity, and they skip every relation type other than PACK.
 */
package net.lannefen.liberanimalium.fauna.know;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.minecraft.world.phys.Vec3;

public final class Herd {

    private Herd() {}

    /**
     * Find-weighted mean horizontal velocity of the pack, or null when no member has positive find
     * or the mean is slower than walking. Finds 1 and 0.5 with velocities (0.1, 0, 0) and (0, 0,
     * 0.2) give (0.067, 0, 0.067), length 0.094.
     */
    @Nullable
    public static Vec3 heading(Iterable<Representation> known, long now,
                               double walking) {
        Vec3 sum = Vec3.ZERO;
        float weight = 0.0F;
        for (Representation rep : known) {
            if (rep.relation().type() != RelationType.PACK) continue;
            float find = rep.find(now);
            if (find <= 0.0F) continue;
            Vec3 v = rep.lastVelocity();
            sum = sum.add(v.x * find, 0.0, v.z * find);
            weight += find;
        }
        if (weight <= 0.0F) return null;
        Vec3 mean = sum.scale(1.0 / weight);
        return mean.length() < walking ? null : mean;
    }

    /**
     * Unweighted mean horizontal velocity of pack members startled within the window; null when
     * there are none or the mean is slower than walking.
     */
    @Nullable
    public static Vec3 fleeing(Iterable<Representation> known, long now,
                               int window, double walking) {
        Vec3 sum = Vec3.ZERO;
        int count = 0;
        for (Representation rep : known) {
            if (rep.relation().type() != RelationType.PACK) continue;
            if (!rep.startledWithin(now, window)) continue;
            Vec3 v = rep.lastVelocity();
            sum = sum.add(v.x, 0.0, v.z);
            count++;
        }
        if (count == 0) return null;
        Vec3 mean = sum.scale(1.0 / count);
        return mean.length() < walking ? null : mean;
    }

    /**
     * Share of find weight held by pack members at or above walking speed; 0 when no member has
     * positive find.
     */
    public static float movingShare(Iterable<Representation> known, long now,
                                    double walking) {
        float moving = 0.0F;
        float weight = 0.0F;
        for (Representation rep : known) {
            if (rep.relation().type() != RelationType.PACK) continue;
            float find = rep.find(now);
            if (find <= 0.0F) continue;
            weight += find;
            Vec3 v = rep.lastVelocity();
            // A member is counted in weight even when standing still, so idle members pull the
            // share down.
            if (Math.hypot(v.x, v.z) >= walking) moving += find;
        }
        return weight <= 0.0F ? 0.0F : moving / weight;
    }
}
