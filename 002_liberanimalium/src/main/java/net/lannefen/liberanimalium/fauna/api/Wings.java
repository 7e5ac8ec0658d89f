package net.lannefen.liberanimalium.fauna.api;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The ability to leave the ground, looked up as an endowment of the animal.
 *
 * <p>The default {@link Grounded} answers "cannot take off" for a wingless animal.
 */
public interface Wings {

    /**
     * The wings an animal carries: its own endowed instance when it has one, otherwise the {@link Grounded} no-wing case.
     *
     * @param handle the animal to read
     * @return a non-null wings verb set - {@link Grounded} when the animal carries none
     */
    static Wings of(AnimalHandle handle) {
        // orElseGet builds the Grounded fallback only when the animal has no endowed Wings, so an
        // endowed animal allocates nothing here.
        return handle.endowed(Wings.class).orElseGet(() -> new Grounded(handle));
    }

    /**
     * Whether this animal can take off at all.
     *
     * @return true when the animal may become airborne
     */
    default boolean canTakeOff() {
        // Defaults to true, so an implementation must override this to stay on the ground.
        // Grounded is the case that does.
        return true;
    }

    /**
     * Whether the animal is currently lifting into flight.
     *
     * @return true while lifting into the air
     */
    default boolean takingOff() {
        return false;
    }

    /**
     * The gap of air between a point and the ground below it.
     *
     * @param point a position to probe under
     * @return the air gap below the point, zero by default
     */
    default double airGapBelow(Vec3 point) {
        // A zero gap by default reads as the point resting on the ground, which matches
        // landHeightUnder returning point.y.
        return 0.0;
    }

    /**
     * Whether a point lies over water.
     *
     * @param point a position to test
     * @return true when the point is over water
     */
    default boolean overWater(Vec3 point) {
        return false;
    }

    /**
     * The contiguous open air under a point, up to {@code limit} blocks.
     *
     * @param point a position to probe under
     * @param limit the most blocks of air it can report
     * @return the open air under the point, capped to {@code limit}
     */
    default double airUnder(Vec3 point, double limit) {
        // By default the whole limit is reported as open air. This is the one probe whose default
        // does not read as "on the ground".
        return limit;
    }

    /**
     * The ground height directly under a point.
     *
     * @param point the point to probe under
     * @return the ground height under the point, {@code point.y} by default
     */
    default double landHeightUnder(Vec3 point) {
        // Returning the point's own height makes the ground sit exactly at the point, so the
        // default air gap is zero.
        return point.y;
    }

    /**
     * The standable spot this animal would settle to from roughly {@code near}, or null when there is none nearby.
     *
     * @param near the probe origin
     * @param radius the horizontal reach to probe, in blocks
     * @return the spot to settle to, or null when no suitable ground is within reach
     */
    @Nullable BlockPos landingSiteNear(BlockPos near, int radius);

    /**
     * The share of a dive a flier spends stalled, in {@code [0, 1]}: {@code 0} never stalls.
     *
     * @return the stall share
     */
    default float stallFraction() {
        // Zero stall by default. A flier that stalls in a dive must override this with a share in
        // [0, 1].
        return 0F;
    }

    /**
     * The no-wings case: it cannot take off, and its landing probe answers the plain standable-ground search.
     *
     * @param handle the animal to query
     */
    record Grounded(AnimalHandle handle) implements Wings {

        @Override
        public boolean canTakeOff() {
            // Overrides the true default, so of() on a wingless animal always reports that it
            // cannot take off.
            return false;
        }

        @Override
        public @Nullable BlockPos landingSiteNear(BlockPos near, int radius) {
            // a wingless animal just looks for standable ground near the spot; the radius is not used
            return handle.findStandableNear(near);
        }
    }
}
