package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * One frame of one foot's trace values.
 */
public final class LimbTrace {

    /* ─ frame ─ */
    public int tick;
    /**
     * The frame's partial tick, stored as a float.
     */
    public float partial;
    public Vec3 drawn;

    /* ─ body ─ */
    public Vec3 entity;
    public Vec3 originWorld, upWorld;
    public float yaw;
    public Vec3 clipFoot;
    public Vec3 bodyFoot;

    /* ─ ground ─ */
    public double clipAbove, groundHome, groundEased, rayFrom, rayDown, upMax, ceiling;
    public boolean buried;

    /* ─ angle ─ */
    public double foldDeg = Double.NaN;
    public boolean hingeKnown;
    public double tilt, tiltPitch, tiltRoll;

    /* ─ solve ─ */
    public Vec3 target0, target, hip, kneeAnim, foot0;
    public float l1, l2;
    public Vec3 kneeSolved, endSolved;
    public double hipToTarget;

    /* ─ step: target and lengths ─ */
    public Vec3 pin, home, stepTarget;
    public double homeDist, triggerRadius, stepProgress;
    public double release;
    public boolean pairFree, supported, steps;
    /**
     * NaN defaults let a value never written this frame be told apart from zero.
     */
    public double reach = Double.NaN, half = Double.NaN, aheadOf = Double.NaN;
    public boolean striding;
    public double trailMax = Double.NaN, leadMax = Double.NaN, straight = Double.NaN, lift = Double.NaN, asked = Double.NaN;
    public boolean reaching, clipRegime, still, pinned;
    /**
     * This is the same Vec3 type as the import, written out in full.
     */
    public net.lannefen.liberanimalium.anim.core.math.Vec3 offset;
    public boolean planted;
    /** {@code NaN} when unset. */
    public double plantShare = Double.NaN;
    /** Why the plant released; {@link FootPlant.Release#NONE} by default. */
    public FootPlant.Release plantReleased = FootPlant.Release.NONE;

    /* ─ step: mode ─ */
    public FootStep.Mode mode;
    /**
     * Mode and trigger start null until a step writes them.
     */
    public FootStep.Trigger why;

    /* ─ root and mid bone values before and after ─ */
    public float[] rootBefore = new float[3], rootAfter = new float[3];
    /**
     * Each array holds three values and is created with the trace.
     */
    public float[] midBefore = new float[3], midAfter = new float[3];

    /* ─ result ─ */
    public Vec3 rendered;
    public boolean renderedInside;
    public double groundUnderRendered;

    /* ─ skip reason ─ */
    public String skipped;
}
