package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Destination picking for wandering behaviors: a seeded random bearing and
 * range off the fauna, snapped to standable ground via the handle.
 */
public final class Roam {

    private Roam() {
    }

    /** Convenience overload with no bias, filter or regard. */
    public static @Nullable BlockPos pick(AnimalHandle handle, long now, int minRange, int maxRange) {
        return pick(handle, now, minRange, maxRange, null, null);
    }

    public static @Nullable BlockPos pick(AnimalHandle handle, long now, int minRange, int maxRange,
                                          @Nullable Vec3 biasDir, @Nullable java.util.function.Predicate<BlockPos> region) {
        return pick(handle, now, minRange, maxRange, biasDir, region, null);
    }

    /**
     * @param biasDir non-null keeps the bearings within ±75° of this horizontal
     *                direction; {@code null} picks any bearing
     * @param region  ground that must be accepted; null accepts all
     * @param bias    scores candidates: of the 10 draws the standable one
     *                scoring highest wins; null returns the first standable draw
     * @return a standable point, or {@code null} if all 10 draws failed
     */
    public static @Nullable BlockPos pick(AnimalHandle handle, long now, int minRange, int maxRange,
                                          @Nullable Vec3 biasDir, @Nullable java.util.function.Predicate<BlockPos> region,
                                          @Nullable java.util.function.ToDoubleFunction<Vec3> bias) {
        // Span is at least 1, so floorMod never divides by zero. Range falls in minRange to
        // maxRange − 1, for example 6 to 19 for 6 and 20.
        int span = Math.max(1, maxRange - minRange);
        BlockPos center = BlockPos.containing(handle.bodyPosition());
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double centerAngle = 0;
        // A bias direction shorter than 0.01 blocks horizontally counts as none.
        boolean biased = biasDir != null && biasDir.horizontalDistanceSqr() > 1.0E-4;
        if (biased) {
            // atan2(x, z) pairs with the sin-for-x and cos-for-z offsets below, so angle 0 points
            // along +z.
            centerAngle = Math.atan2(biasDir.x, biasDir.z);
        }
        for (int attempt = 0; attempt < BehaviorTuning.ROAM_ATTEMPTS; attempt++) {
            // Draws are fixed by faunaId and now. Each attempt steps the seed by 31, with +1 for
            // range and +2 for bearing.
            int range = minRange + Math.floorMod(Seeds.mix(handle.faunaId(), now + attempt * BehaviorTuning.ROAM_SALT_STEP + BehaviorTuning.SALT_RANGE), span);
            double angle;
            if (biased) {
                // Gives −75 to 74 degrees. 0.017453292F is π/180, converting degrees to radians.
                int spreadDegrees = Math.floorMod(Seeds.mix(handle.faunaId(), now + attempt * BehaviorTuning.ROAM_SALT_STEP + BehaviorTuning.SALT_ANGLE),
                        BehaviorTuning.ROAM_POLAR_SPAN_DEG) - BehaviorTuning.ROAM_POLAR_SPREAD_DEG;
                angle = centerAngle + spreadDegrees * 0.017453292F;
            } else {
                angle = Math.floorMod(Seeds.mix(handle.faunaId(), now + attempt * BehaviorTuning.ROAM_SALT_STEP + BehaviorTuning.SALT_ANGLE),
                        BehaviorTuning.FULL_CIRCLE_DEGREES) * 0.017453292F;
            }
            BlockPos approx = center.offset(
                    (int) Math.round(Math.sin(angle) * range),
                    0,
                    (int) Math.round(Math.cos(angle) * range));
            BlockPos found = handle.findStandableNear(approx);
            if (found == null || (region != null && !region.test(found))) {
                continue;
            }
            if (bias == null) {
                return found;
            }
            double score = bias.applyAsDouble(Vec3.atBottomCenterOf(found));
            // A strict comparison keeps the earlier draw on equal scores.
            if (score > bestScore) {
                bestScore = score;
                best = found;
            }
        }
        return best;
    }

    /**
     * Airborne counterpart of {@link #pick}: the same picked ground spot,
     * lifted by a seeded height between {@code minReserve} and
     * {@code maxReserve}; {@code null} if that spot is blocked.
     */
    public static @Nullable BlockPos pickAloft(AnimalHandle handle, long now, int minRange, int maxRange,
                                               @Nullable Vec3 biasDir,
                                               @Nullable java.util.function.Predicate<BlockPos> region,
                                               @Nullable java.util.function.ToDoubleFunction<Vec3> bias,
                                               int minReserve, int maxReserve) {
        BlockPos ground = pick(handle, now, minRange, maxRange, biasDir, region, bias);
        if (ground == null) {
            return null;
        }
        // The +1 makes maxReserve reachable, for example 4 to 8 gives 5 heights. The ground range
        // in pick excludes maxRange.
        int span = Math.max(1, maxReserve - minReserve + 1);
        int reserve = minReserve + Math.floorMod(Seeds.mix(handle.faunaId(), now + 1 + 2), span);
        BlockPos out = ground.above(reserve);
        return handle.isBlockedAt(net.minecraft.world.phys.Vec3.atCenterOf(out)) ? null : out;
    }

    /**
     * A take-off point at a random bearing and range, raised by the larger of
     * {@code minRise} and {@code maxRise}; {@code null} when the fauna cannot
     * take off or the point is blocked.
     */
    public static @Nullable BlockPos pickOff(AnimalHandle handle, long now, int minRange, int maxRange,
                                             int minRise, int maxRise) {
        if (!Wings.of(handle).canTakeOff()) {
            return null;
        }
        // The seeds now+1 and now+2 equal pick's first unbiased draw, so at the same tick this
        // aims at the same bearing and range.
        int range = minRange + Math.floorMod(Seeds.mix(handle.faunaId(), now + BehaviorTuning.SALT_RANGE), Math.max(1, maxRange - minRange));
        double angle = Math.floorMod(Seeds.mix(handle.faunaId(), now + BehaviorTuning.SALT_ANGLE), BehaviorTuning.FULL_CIRCLE_DEGREES) * 0.017453292F;
        BlockPos out = BlockPos.containing(handle.bodyPosition()).offset(
                (int) Math.round(Math.sin(angle) * range),
                Math.max(minRise, maxRise),
                (int) Math.round(Math.cos(angle) * range));
        if (handle.isBlockedAt(Vec3.atCenterOf(out))) {
            return null;
        }
        return out;
    }
}
