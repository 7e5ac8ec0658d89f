package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Idle wandering: wait a while, then walk to a roam-picked standable point,
 * or, when configured aloft, cruise to points lifted into an aerial band.
 * A grounded fauna may take off for a short run of aerial legs; once the legs
 * are spent, or when it should not be aloft, a flying fauna alights.
 */
public final class Wander implements Behavior {

    private static final int WANDER_RANGE = 20;
    private static final float WANDER_URGENCY = 1.0F;

    private long nextDecisionAt;
    private boolean wasMoving;
    private @Nullable java.util.function.ToDoubleFunction<Vec3> regard;
    /** Wander through the air instead of on the ground. */
    private boolean aloft;
    /** Took off from the ground for a run of aerial legs. */
    private boolean leaving;
    /** Lowest height above the ground for aerial points. */
    private int floor;
    private int ceiling;
    /** Extra gate for picked points. */
    private @Nullable java.util.function.Predicate<BlockPos> filter;
    /** Preferred direction for picks, see {@link #configure}. */
    private @Nullable Vec3 heading;
    /**
     * Kept between 0 and 1 by configure.
     */
    private float herdMoving;
    /** Aerial legs left before alighting. */
    private int legsLeft;

    public void configure(@Nullable java.util.function.ToDoubleFunction<Vec3> regard, int maxRange) {
        configure(regard, maxRange, false, 0, 0);
    }

    public void configure(@Nullable java.util.function.ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floor, int ceiling) {
        configure(regard, maxRange, aloft, floor, ceiling, null);
    }

    public void configure(@Nullable java.util.function.ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floor, int ceiling,
                          @Nullable java.util.function.Predicate<BlockPos> filter) {
        configure(regard, maxRange, aloft, floor, ceiling, filter, null, 0);
    }

    /**
     * @param regard    scores candidate points; the highest wins
     * @param maxRange  furthest pick, in blocks (at least 7)
     * @param aloft     wander the aerial band instead of the ground
     * @param floor     aerial floor in blocks above the ground
     * @param ceiling   aerial ceiling
     * @param filter    extra gate for picked points
     * @param heading   direction the picks are biased toward
     * @param movingNow herd movement 0–1: shortens the wait between legs
     */
    public void configure(@Nullable java.util.function.ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floor, int ceiling,
                          @Nullable java.util.function.Predicate<BlockPos> filter,
                          @Nullable Vec3 heading, float movingNow) {
        this.heading = heading;
        this.herdMoving = Math.max(0, Math.min(1, movingNow));
        this.regard = regard;
        // At least 7, so with the minimum pick range of 6 there is always one range value to draw.
        this.maxRange = Math.max(7, maxRange);
        this.aloft = aloft;
        this.floor = floor;
        // The ceiling is never below the floor.
        this.ceiling = Math.max(floor, ceiling);
        this.filter = filter;
    }

    /** Furthest pick, in blocks. */
    private int maxRange = WANDER_RANGE;

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        this.nextDecisionAt = now;
        this.wasMoving = false;
        // Starting in the air grants a fresh run of legs.
        if (handle.currentMode() == MoveMode.AIR && legsLeft <= 0) {
            legsLeft = BehaviorTuning.FLIGHT_LEGS;
        }
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        // Only decide while the mover is idle.
        if (!move.idle()) {
            wasMoving = true;
            return;
        }
        boolean flying = handle.currentMode() == MoveMode.AIR;
        if (wasMoving && !flying) {
            // A grounded leg just ended: pause before wandering off again.
            wasMoving = false;
            // Herd movement shortens the pause, by at most three quarters.
            int span = Math.floorMod(Seeds.mix(handle.faunaId(), now), BehaviorTuning.WANDER_PAUSE_SPREAD);
            // span is 0 to 119. With no herd movement the pause is 40 to 159 ticks, and with full
            // movement it is 40 to 70.
            nextDecisionAt = now + BehaviorTuning.WANDER_PAUSE_MIN + Math.round(span * (1f - herdMoving * BehaviorTuning.HERD_SYNC));
            return;
        }
        wasMoving = false;
        // Flying without reason to stay aloft, or with no legs left: alight.
        if (flying && (!aloft && !leaving || legsLeft <= 0)) {
            leaving = false;
            move.alight(WANDER_URGENCY);
            // Marked as moving so the idle tick after landing takes the grounded pause above.
            wasMoving = true;
            return;
        }
        boolean due = now >= nextDecisionAt;
        // Called even when not due. It then returns null and has no side effects.
        BlockPos destination = chooseDestination(handle, now);
        if (destination == null) {
            if (due && !flying) {
                // No ground destination: try taking off for a run of aerial legs.
                BlockPos off = Roam.pickOff(handle, now, BehaviorTuning.WANDER_RANGE_MIN, maxRange, floor, ceiling);
                if (off != null) {
                    leaving = true;
                    legsLeft = BehaviorTuning.FLIGHT_LEGS;
                    move.cruise(off, WANDER_URGENCY);
                    wasMoving = true;
                }
            }
            return;
        }
        if (aloft || leaving) {
            // Setting off from the ground starts a fresh run of legs.
            if (!flying) {
                // Set to 3 here and spent down to 2 by this first leg.
                legsLeft = BehaviorTuning.FLIGHT_LEGS;
            }
            move.cruise(destination, WANDER_URGENCY);
            legsLeft--;
        } else {
            move.goTo(destination, WANDER_URGENCY);
        }
        wasMoving = true;
    }

    /** Ticks left until the next destination may be chosen. */
    public long waitRemaining(long now) {
        return Math.max(0, nextDecisionAt - now);
    }

    /**
     * Picks the next destination once the wait is over, or {@code null};
     * a failed pick delays the next try by 20 ticks.
     */
    public @Nullable BlockPos chooseDestination(AnimalHandle handle, long now) {
        if (now < nextDecisionAt) {
            return null;
        }
        BlockPos destination = aloft || leaving
                ? Roam.pickAloft(handle, now, BehaviorTuning.WANDER_RANGE_MIN, maxRange, heading, filter, regard, floor, ceiling)
                : Roam.pick(handle, now, BehaviorTuning.WANDER_RANGE_MIN, maxRange, heading, filter, regard);
        if (destination == null) {
            // A failed pick waits 20 ticks before the next try.
            nextDecisionAt = now + BehaviorTuning.WANDER_RETRY_TICKS;
            return null;
        }
        return destination;
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        wasMoving = false;
        leaving = false;
        // aloft, floor, ceiling, filter, maxRange and legsLeft are kept. start refills legs only
        // when none are left.
        this.regard = null;
        this.heading = null;
        this.herdMoving = 0;
    }

}
