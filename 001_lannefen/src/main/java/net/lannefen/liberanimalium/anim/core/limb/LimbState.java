package net.lannefen.liberanimalium.anim.core.limb;

import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * The per-placement mutable state of one foot — everything that survives between ticks and
 * belongs to a single leg. Reach every field through a limb's {@link Limb#st st}.
 */
public final class LimbState {

    /** The leg's last-solved tick. */
    public int tick = Integer.MIN_VALUE;
    /** The ground height under the foot; {@code NaN} when unknown. */
    public double groundY = Double.NaN;
    public Vec3 correction = Vec3.ZERO;
    public Vec3 footTarget;
    public Vec3 footTargetO;

    public Vec3 homePrev;

    public boolean planted;

    /**
     * Starts true.
     */
    public boolean down = true;

    public int landedTick = Integer.MIN_VALUE;

    public Vec3 offset = Vec3.ZERO;
    public Vec3 offsetO = Vec3.ZERO;

    public boolean reaching;

    public final FootPlant plant = new FootPlant();

    public boolean clipRegime;

    public final FootStep step = new FootStep();

    public double swingGround = Double.NaN;
    public double pinAbove;
    public int clipTicks;
    public Vec3 releasePivot;
    public int releaseTick;

    /**
     * Carry the stored world positions across a move of the ground they stand on.
     */
    public void ride(UnaryOperator<Vec3> ground) {
        // the ground height moves with the foot target, so the height above it is kept
        if (footTarget != null) {
            Vec3 moved = ground.apply(footTarget);
            // The ground height shifts by the target's vertical move, and a NaN height stays
            // unknown. Example: target y 64.0 moved to 64.5 turns groundY 63.0 into 63.5.
            if (!Double.isNaN(groundY)) groundY += moved.y - footTarget.y;
            footTarget = moved;
        }
        // Null positions stay null. Every stored world position goes through the same map.
        if (homePrev != null) homePrev = ground.apply(homePrev);
        if (releasePivot != null) releasePivot = ground.apply(releasePivot);
        if (plant.pin != null) plant.pin = ground.apply(plant.pin);
        // the swing's anchors are world positions like the pin
        if (step.pin != null) step.pin = ground.apply(step.pin);
        if (step.sole != null) step.sole = ground.apply(step.sole);
        if (step.start != null) step.start = ground.apply(step.start);
        if (step.target != null) step.target = ground.apply(step.target);
    }

    /**
     * Starts as NaN.
     */
    public double liftedAbove = Double.NaN;

    /** The per-frame trace snapshot of this foot. */
    public final LimbTrace trace = new LimbTrace();
}
