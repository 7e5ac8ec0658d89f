package net.lannefen.liberanimalium.render.limbs;

import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.rig.FootPlant;
import net.lannefen.liberanimalium.anim.rig.FootStep;
import net.lannefen.liberanimalium.anim.rig.GatherCache;
import net.minecraft.world.phys.Vec3;

/**
 * What one limb remembers between frames: its foot target and correction, the foot-plant and
 * step machines, the gather cache and the trace of the last solve.
 */
public final class LimbState {

    /**
     * MIN_VALUE means no tick has been recorded yet.
     */
    public int tick = Integer.MIN_VALUE;
    /** Captured ground height (NaN = none). */
    public double groundY = Double.NaN;

    public Vec3 correction = Vec3.ZERO;
    public Vec3 footTarget;
    public Vec3 footTargetO;
    public boolean clipRegime;
    public Vec3 offset = Vec3.ZERO;
    public Vec3 offsetO = Vec3.ZERO;
    public boolean reaching;
    /** The foot-plant machine. */
    public final FootPlant plant =
            new FootPlant();

    public boolean planted;
    public boolean down = true;
    public int landedTick = Integer.MIN_VALUE;
    /** The limb's step machine. */
    public final FootStep step = new FootStep();

    /** Surface Y under the swing (NaN = none). */
    public double swingGround = Double.NaN;
    public double pinAbove;
    public int clipTicks;
    public Vec3 homePrev;

    public Vec3 releasePivot;
    public int releaseTick;

    public double liftedAbove = Double.NaN;
    public final GatherCache gathers = new GatherCache(1);


    public final LimbTrace trace = new LimbTrace();

    /** Carries every remembered world position through {@code ground}; the ground height
     *  moves by the foot target's vertical shift. */
    public void ride(UnaryOperator<Vec3> ground) {
        if (footTarget != null) {
            Vec3 moved = ground.apply(footTarget);
            // For example, a target moved from y=64.0 to y=64.5 shifts a groundY of 63.9 to 64.4.
            if (!Double.isNaN(groundY)) groundY += moved.y - footTarget.y;
            footTarget = moved;
        }
        if (homePrev != null) homePrev = ground.apply(homePrev);
        if (releasePivot != null) releasePivot = ground.apply(releasePivot);
        if (plant.pin != null) plant.pin = ground.apply(plant.pin);
        if (step.pin != null) step.pin = ground.apply(step.pin);
        if (step.sole != null) step.sole = ground.apply(step.sole);
        if (step.start != null) step.start = ground.apply(step.start);
        if (step.target != null) step.target = ground.apply(step.target);
    }
}
