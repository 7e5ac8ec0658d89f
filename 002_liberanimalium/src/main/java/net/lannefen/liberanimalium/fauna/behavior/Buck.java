package net.lannefen.liberanimalium.fauna.behavior;

import static net.lannefen.liberanimalium.fauna.behavior.BehaviorTuning.BUCK_LEG_MIN_TICKS;
import static net.lannefen.liberanimalium.fauna.behavior.BehaviorTuning.BUCK_LIFT_BLOCKS;
import static net.lannefen.liberanimalium.fauna.behavior.BehaviorTuning.BUCK_RANGE_MAX;
import static net.lannefen.liberanimalium.fauna.behavior.BehaviorTuning.BUCK_RANGE_MIN;
import static net.lannefen.liberanimalium.fauna.behavior.BehaviorTuning.BUCK_REAR_FAST_TICKS;
import static net.lannefen.liberanimalium.fauna.behavior.BehaviorTuning.BUCK_REAR_SLOW_TICKS;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * A ridden animal in a panic: it bolts toward far points and rears on a cadence paced by its volatility.
 *
 * <p>{@link #tick} runs on two rungs: {@link Rung#BOLT} sends the animal toward a fresh far point each leg, and {@link Rung#REAR} stops it and raises {@link PoseFlag#BUCKING}. A rider's {@link Halter} that is struggling holds the mount at the rear; otherwise it drops back to the bolt. {@link #stop} clears the pose.
 *
 * <p>The timings read the buck constants in {@link BehaviorTuning}.
 */
public final class Buck implements Behavior, Laddered {

    /**
     * The buck's rungs.
     */
    public enum Rung {
        /** Bolting toward the next far point (no flag). */
        BOLT,
        /** Rearing in place with the flag raised. */
        REAR
    }

    /**
     * Every run is meant to begin at BOLT. start() and stop() both set it, so no previous run's
     * rung carries over.
     */
    private Rung rung = Rung.BOLT;

    /**
     * The world time the next rear comes due.
     */
    private long nextRearAt;

    /**
     * The world time the next bolt leg may be picked.
     */
    private long nextLegAt;
    /** The animal's volatility in {@code [0, 1]} (0 placid .. 1 explosive): shortens the time between rears. Set by {@link #ridden}, defaulting to a mid value. */
    private float energy = 0.5F;
    /** Whether the animal is a flier, so its bolt targets alternate with lifted ones. Set by {@link #ridden}. */
    private boolean flier;

    @Override
    public String rungName() {
        return rung.name();
    }

    /** The rung the buck is on. */
    public Rung rung() {
        return rung;
    }

    /**
     * Sets the animal's buck parameters.
     *
     * @param energy the animal's volatility in {@code [0, 1]}, clamped
     * @param flier whether the animal is a flier
     */
    public void ridden(float energy, boolean flier) {
        // Clamped here, and clamped again in rearInterval.
        this.energy = Mth.clamp(energy, 0F, 1F);
        this.flier = flier;
    }

    /** {@inheritDoc} */
    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long tick) {
        // a fresh run always starts at the bolt rung, and the first leg may go out at once
        enterBolt(handle, tick);
        // Setting this to the current tick lets the leg check pass on the first tick. enterBolt
        // has already timed the first rear from now.
        nextLegAt = tick;
    }

    /** {@inheritDoc} */
    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long tick) {
        // Leaving REAR through enterBolt re-times the next rear from now, at least 80 ticks away,
        // so the rear check below cannot fire again on the same tick.
        if (rung == Rung.REAR) {
            if (Halter.of(handle).struggling()) {
                // a struggling rider holds the mount at the rear
                move.stop();
                return;
            }
            enterBolt(handle, tick);
        }
        // the rear comes due on its own cadence, outside the legs
        if (tick >= nextRearAt) {
            enterRear(handle, move, tick);
            return;
        }
        // once the previous leg has run out, pick a fresh far point and bolt to it
        if (move.idle() && tick >= nextLegAt) {
            BlockPos destination = pick(handle, tick);
            // With no point found, the animal idles in place until the retry.
            if (destination == null) {
                // no point found this beat: wait a leg before retrying
                nextLegAt = tick + BUCK_LEG_MIN_TICKS;
                return;
            }
            // Success and failure set the same delay, so legs start at least 40 ticks apart even
            // when the move finishes early.
            nextLegAt = tick + BUCK_LEG_MIN_TICKS;
            move.bolt(destination, BehaviorTuning.BUCK_URGENCY);
        }
    }

    /**
     * Picks the next far point to bolt toward.
     * <p>For a flier, every other leg period the point is lifted {@code BUCK_LIFT_BLOCKS} above the ground.
     *
     * @param handle the animal to find a bolt point for
     * @param tick the current world time
     * @return the next far point, or {@code null} when none was found
     */
    private BlockPos pick(AnimalHandle handle, long tick) {
        BlockPos grass = Roam.pick(handle, tick, BUCK_RANGE_MIN, BUCK_RANGE_MAX);
        if (grass != null && flier) {
            // Example: ticks 0 to 39 give an even quotient and a lifted point, while ticks 40 to
            // 79 stay on the ground. The max(1, ...) guards against division by zero if the leg
            // time is set to 0.
            boolean leap = (tick / Math.max(1, BUCK_LEG_MIN_TICKS)) % 2 == 0;
            return leap ? grass.above(BUCK_LIFT_BLOCKS) : grass;
        }
        return grass;
    }

    /**
     * Rears up: stops the movement and raises the bucking pose.
     *
     * @param handle the entity
     * @param move the body's movement
     * @param tick the world time right now
     */
    private void enterRear(AnimalHandle handle, MoveVerbs move, long tick) {
        rung = Rung.REAR;
        move.stop();
        handle.setPose(PoseFlag.BUCKING, true);
    }

    private void enterBolt(AnimalHandle handle, long tick) {
        rung = Rung.BOLT;
        handle.setPose(PoseFlag.BUCKING, false);
        // the next rear is due after the energy-paced interval
        nextRearAt = tick + rearInterval(energy);
    }

    /**
     * How many ticks pass between rears: long for a placid animal, short for a volatile one.
     *
     * @param energy a volatility in {@code [0, 1]} (0 placid .. 1 explosive)
     * @return the interval between rears, in ticks
     */
    public static int rearInterval(float energy) {
        // Example: energy 0 gives 200 ticks, 0.5 gives 140, and 1 gives 80.
        float t = Mth.clamp(energy, 0F, 1F);
        return Math.round(Mth.lerp(t, BUCK_REAR_SLOW_TICKS, BUCK_REAR_FAST_TICKS));
    }

    /** {@inheritDoc} */
    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long tick) {
        // drop the flag and reset the rung and timers
        handle.setPose(PoseFlag.BUCKING, false);
        // start() overwrites both timers before tick() reads them, so these reset values only
        // clear the previous run.
        rung = Rung.BOLT;
        nextRearAt = Long.MIN_VALUE;
        nextLegAt = Long.MIN_VALUE;
    }
}
