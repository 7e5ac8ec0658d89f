package net.lannefen.liberanimalium.render.limbs;

import net.lannefen.liberanimalium.anim.rig.FootPlant;
import net.lannefen.liberanimalium.anim.rig.FootStep;
import net.minecraft.world.phys.Vec3;

/**
 * The last tick's stepping record for one foot, read back by the limb watch.
 *
 * <p>tick is the one every reading checks first: it says WHICH tick - and therefore which body
 * pose - this foot was solved for.
 */
final class LimbTrace {
    /**
     * LimbWatch writes a limb row only when this equals the body's current tickCount. A trace left
     * from an earlier tick is skipped, not mixed with this tick's body.
     */
    int tick;

    float partial;
    Vec3 drawn, entity;
    Vec3 originWorld, upWorld;
    float yaw;
    Vec3 clipFoot, bodyFoot;
    double clipAbove;
    double groundHome, groundEased;
    double rayFrom, rayDown, upMax, ceiling;
    boolean buried;
    double foldDeg = Double.NaN; // the hinge fold (NaN before any solve)

    boolean hingeKnown;
    double tilt, tiltPitch, tiltRoll;
    Vec3 target0, target;
    Vec3 hip, kneeAnim, foot0;
    float l1, l2;

    Vec3 kneeSolved, endSolved;
    double hipToTarget;

    Vec3 pin, home, stepTarget;
    double homeDist, triggerRadius, stepProgress, release;
    boolean pairFree, supported, steps;
    /**
     * NaN here means not computed this tick; LimbWatch writes it as a blank cell.
     */
    double reach = Double.NaN, half = Double.NaN, aheadOf = Double.NaN;
    boolean striding;
    double trailMax = Double.NaN, leadMax = Double.NaN, straight = Double.NaN, lift = Double.NaN, asked = Double.NaN;
    boolean reaching, clipRegime, still, pinned;
    Vec3 offset;
    boolean planted;
    double plantShare = Double.NaN;
    FootPlant.Release plantReleased = FootPlant.Release.NONE;
    FootStep.Mode mode;
    FootStep.Trigger why;

    float[] rootBefore = new float[3], rootAfter = new float[3];
    float[] midBefore = new float[3], midAfter = new float[3];

    Vec3 rendered;
    boolean renderedInside;
    double groundUnderRendered;

    /**
     * A value starting with "reach off" makes LimbWatch report the regime as OFF.
     */
    String skipped;
}
