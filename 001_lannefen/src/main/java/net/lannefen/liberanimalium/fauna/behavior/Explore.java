package net.lannefen.liberanimalium.fauna.behavior;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.drive.ComfortTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Picks wander destinations (optionally weighted toward a bias vector) and walks or flies between them with rest pauses. */
public final class Explore implements Behavior {
    @Nullable
    private Vec3 biasHeading;
    @Nullable
    private Predicate<BlockPos> filter;
    @Nullable
    private ToDoubleFunction<Vec3> score;
    private int maxRange = 40;
    private long nextLegAt;
    private boolean wasMoving;

    /** Whether wander legs are flown. */
    private boolean aloft;
    /** No ground destination was found, so the body is flying off to find one. */
    private boolean leaving;
    private int floor;
    private int ceiling;
    /** Flown legs left before landing. */
    private int legsLeft;

    /**
     * Configure a ground wander: a heading bias, a destination {@code filter} and a {@code score}
     * for candidate destinations.
     */
    public void configure(@Nullable Vec3 biasHeading, @Nullable Predicate<BlockPos> filter,
                          @Nullable ToDoubleFunction<Vec3> score,
                          int maxRange) {
        configure(biasHeading, filter, score, maxRange, false, 0, 0);
    }

    /**
     * Fly-capable configure: with {@code aloft} the legs are flown, bounded by {@code floor} and
     * {@code ceiling}.
     */
    public void configure(@Nullable Vec3 biasHeading, @Nullable Predicate<BlockPos> filter,
                          @Nullable ToDoubleFunction<Vec3> score,
                          int maxRange, boolean aloft, int floor, int ceiling) {
        configure(biasHeading, filter, score, maxRange, aloft, floor, ceiling, 0f);
    }

    /**
     * @param herdMoving the share of the herd on the move, clamped to [0,1]; it shortens the pause
     *   after each leg.
     */
    public void configure(@Nullable Vec3 biasHeading, @Nullable Predicate<BlockPos> filter,
                          @Nullable ToDoubleFunction<Vec3> score,
                          int maxRange, boolean aloft, int floor, int ceiling, float herdMoving) {
        this.herdMoving = Math.max(0f, Math.min(1f, herdMoving));
        this.biasHeading = biasHeading;
        this.filter = filter;
        this.score = score;
        // Values below 7 are raised to 7, though tick searches at least 40 regardless.
        this.maxRange = Math.max(7, maxRange);
        this.aloft = aloft;
        this.floor = floor;
        // The ceiling is never below the floor.
        this.ceiling = Math.max(floor, ceiling);
    }

    private float herdMoving;

    @Override
    public void start(AnimalHandle h, MoveVerbs move, long now) {
        this.nextLegAt = now;
        this.wasMoving = false;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs move, long now) {
        if (!move.idle()) {
            this.wasMoving = true;
            return;
        }
        boolean flying = h.currentMode() == MoveMode.AIR;
        // Only ground legs pause; flown legs chain with no pause.
        if (this.wasMoving && !flying) {
            // A ground leg ended: pause, shorter the more of the herd is moving.
            this.wasMoving = false;
            // Example: with no herd moving the pause is 60 ticks; with the whole herd moving it is
            // 15.
            this.nextLegAt = now + Math.round(ComfortTuning.EXPLORE_PAUSE_TICKS * (1f - this.herdMoving * BehaviorTuning.HERD_SYNC));
            return;
        }
        this.wasMoving = false;
        // Flying without a reason to stay up, or out of flown legs: land.
        if (flying && (!this.aloft && !this.leaving || this.legsLeft <= 0)) {
            this.leaving = false;
            move.alight(1.0f);
            // Counting the landing as a move gives it the ground-leg pause once the body is idle.
            this.wasMoving = true;
            return;
        }
        if (now < this.nextLegAt) {
            return;
        }
        int dist = Math.max(40, this.maxRange);
        BlockPos pick = (this.aloft || this.leaving)
                ? Roam.pickAloft(h, now, 6, dist, this.biasHeading, this.filter, this.score,
                        this.floor, this.ceiling)
                : Roam.pick(h, now, 6, dist, this.biasHeading, this.filter, this.score);
        if (pick == null) {
            // Retry in 20 ticks whether or not a takeoff is found.
            this.nextLegAt = now + ComfortTuning.EXPLORE_RETRY_TICKS;
            // Nothing found on foot: try taking off toward a spot in the air.
            BlockPos takeoff = flying ? null : Roam.pickOff(h, now, 6, dist, this.floor, this.ceiling);
            if (takeoff != null) {
                this.leaving = true;
                // Three legs; the takeoff itself does not use one.
                this.legsLeft = BehaviorTuning.FLIGHT_LEGS;
                move.cruise(takeoff, ComfortTuning.EXPLORE_URGENCY);
                this.wasMoving = true;
            }
            return;
        }
        if ((!this.aloft && !this.leaving)) {
            move.goTo(pick, ComfortTuning.EXPLORE_URGENCY);
        } else {
            // A flight starting from the ground gets three legs before landing.
            if (!flying) {
                // A flight already under way keeps its remaining count.
                this.legsLeft = BehaviorTuning.FLIGHT_LEGS;
            }
            move.cruise(pick, ComfortTuning.EXPLORE_URGENCY);
            this.legsLeft--;
        }
        this.wasMoving = true;
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) {
        this.biasHeading = null;
        this.filter = null;
        this.score = null;
        this.leaving = false;
        this.wasMoving = false;
        this.herdMoving = 0f;
    }
}
