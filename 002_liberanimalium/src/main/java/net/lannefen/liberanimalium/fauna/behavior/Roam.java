package net.lannefen.liberanimalium.fauna.behavior;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Picking a place to go. Stateless, static — it is asked a question and answers it.
 *
 * <h2>Carrying a heading</h2>
 * <p>Picked fresh each time with no memory, {@link #pick} throws the animal in a different direction
 * on every decision. Pass a heading and each pick swings its angle by at most ±75 degrees off it
 * instead, so the walk curves rather than jitters.
 *
 * <h2>Regard</h2>
 * <p>Given a {@code regard}, every standable candidate that passes the filter is scored and the best
 * one is taken; a candidate the animal cannot stand on is not scored at all.
 */
public final class Roam {

    private Roam() {}

    /**
     * Find a standable point within {@code minRange}..{@code maxRange} of the animal, or null if none
     * turned up in ten tries.
     */
    public static @Nullable BlockPos pick(AnimalHandle h, long now, int minRange, int maxRange) {
        return pick(h, now, minRange, maxRange, null, null);
    }

    /**
     * As {@link #pick(AnimalHandle, long, int, int)}, carrying a heading and accepting only positions
     * {@code validate} lets through.
     */
    public static @Nullable BlockPos pick(AnimalHandle h, long now, int minRange, int maxRange,
                                          @Nullable Vec3 heading, @Nullable Predicate<BlockPos> validate) {
        return pick(h, now, minRange, maxRange, heading, validate, null);
    }

    /**
     * As above; without a regard the first acceptable stand is returned, with one every attempt is
     * made and the stand with the best score is taken.
     */
    public static @Nullable BlockPos pick(AnimalHandle h, long now, int minRange, int maxRange,
                                          @Nullable Vec3 heading, @Nullable Predicate<BlockPos> validate,
                                          @Nullable ToDoubleFunction<Vec3> regard) {
        // Span is at least 1 so floorMod never divides by zero. The distance drawn runs
        // minRange..maxRange-1, so maxRange itself is never reached: 6..20 gives 6..19. A maxRange
        // at or below minRange always gives minRange.
        int span = Math.max(1, maxRange - minRange);
        BlockPos origin = BlockPos.containing(h.bodyPosition());
        BlockPos best = null;
        double bestRegard = Double.NEGATIVE_INFINITY;
        double aim = 0;
        // A heading shorter than about 0.01 blocks horizontally has no usable direction, so the
        // full circle is used instead.
        boolean drifting = heading != null && heading.horizontalDistanceSqr() > 1.0e-4;
        // atan2(x, z) matches sin for x and cos for z below, so an angle of 0 points along +z.
        if (drifting) aim = Math.atan2(heading.x, heading.z);
        for (int attempt = 0; attempt < BehaviorTuning.ROAM_ATTEMPTS; attempt++) {
            // Salt changes the seed input for each attempt; the +1 and +2 offsets keep the
            // distance and angle draws apart.
            long salt = attempt * BehaviorTuning.ROAM_SALT_STEP;
            int dist = minRange + Math.floorMod(Seeds.mix(h.faunaId(), now + salt + BehaviorTuning.SALT_RANGE), span);
            double angle;
            if (drifting) {
                // floorMod(..., 150) - 75 gives -75..74 degrees; 0.017453292 is pi/180, converting
                // degrees to radians.
                double drift = (Math.floorMod(Seeds.mix(h.faunaId(), now + salt + BehaviorTuning.SALT_ANGLE), BehaviorTuning.ROAM_POLAR_SPAN_DEG)
                        - BehaviorTuning.ROAM_POLAR_SPREAD_DEG)
                        * 0.017453292F;
                angle = aim + drift;
            } else {
                angle = Math.floorMod(Seeds.mix(h.faunaId(), now + salt + BehaviorTuning.SALT_ANGLE), BehaviorTuning.FULL_CIRCLE_DEGREES) * 0.017453292F;
            }
            // The guess keeps the origin's height; findStandableNear settles it onto a standing
            // spot.
            BlockPos guess = origin.offset((int) Math.round(Math.sin(angle) * dist), 0,
                    (int) Math.round(Math.cos(angle) * dist));
            BlockPos stand = h.findStandableNear(guess);
            if (stand != null && (validate == null || validate.test(stand))) {
                if (regard == null) return stand;
                double score = regard.applyAsDouble(Vec3.atBottomCenterOf(stand));
                // Strict > keeps the first of equal scores. A NaN or negative-infinity score is
                // never taken.
                if (score > bestRegard) {
                    bestRegard = score;
                    best = stand;
                }
            }
        }
        return best;
    }

    /**
     * A point above the ground: {@link #pick} finds somewhere to go over the ground, then the answer is
     * lifted into {@code [floorAbove, ceilingAbove]} blocks for that decision only. Null if nothing was
     * found or the lifted point is blocked.
     */
    public static @Nullable BlockPos pickAloft(AnimalHandle h, long now, int minRange, int maxRange,
                                               @Nullable Vec3 heading,
                                               @Nullable Predicate<BlockPos> validate,
                                               @Nullable ToDoubleFunction<Vec3> regard,
                                               int floorAbove, int ceilingAbove) {
        BlockPos ground = pick(h, now, minRange, maxRange, heading, validate, regard);
        if (ground == null) return null;
        // The count of heights is inclusive: floor 4 and ceiling 8 give 5 choices, 4..8. A ceiling
        // below the floor leaves only floorAbove.
        int rise = Math.max(1, ceilingAbove - floorAbove + 1);
        // now + 3 stays clear of the +1 and +2 draws made by the first pick attempt.
        int climb = floorAbove + Math.floorMod(Seeds.mix(h.faunaId(), now + 3), rise);
        BlockPos aloft = ground.above(climb);
        // Only the lifted point is tested, not the way up to it.
        return h.isBlockedAt(Vec3.atCenterOf(aloft)) ? null : aloft;
    }
}
