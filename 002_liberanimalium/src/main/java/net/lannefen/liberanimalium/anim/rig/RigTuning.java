package net.lannefen.liberanimalium.anim.rig;

/**
 * The posing physics' tuning constants — contact probes, point chains,
 * render LOD, attitude, feet, stepping and plants.
 */
public final class RigTuning {
    /**
     * These are compile-time constants, so classes that read them inline their values and need
     * recompiling after a change.
     */
    private RigTuning() {
    }

    // --- turning ----------------------------------------------------------

    /** Degrees of body turn below which a turn limb's target holds. */
    public static final double TURN_LIMB_DEAD_ZONE_DEG = 0.8;

    // --- point chains -----------------------------------------------------

    /** Probe reach below a bone, blocks. */
    public static final double CHAIN_PROBE_DOWN = 1.0;
    /** Per-tick chain gravity. */
    public static final double CHAIN_GRAVITY = 0.08;
    /** Per-bone muscle follow rate. */
    public static final double CHAIN_MUSCLE_RATE = 0.1;
    /** Ticks the per-bone sleep blend eases over. */
    public static final double CHAIN_SLEEP_EASE_TICKS = 8.0;
    /** Distance at which the chain rebases instead of following. */
    public static final double CHAIN_TELEPORT = 6.0;
    /** Total relative motion under which the chain counts as settled. */
    public static final double CHAIN_SLEEP_MOTION = 0.002;
    /** Consecutive settled ticks before bones sleep. */
    public static final int CHAIN_SLEEP_TICKS = 10;
    /** Contact slack tolerated before a chain bone is pushed out. */
    public static final double CHAIN_CONTACT_SLOP = 0.01;
    /** Degrees of contact kept against the ground. */
    public static final double CHAIN_CONTACT_KEEP_DEG = 3.0;
    /** Absolute limit cone as a multiple of the authored half-angle. */
    public static final double CHAIN_ABSOLUTE_CAP_FACTOR = 2.0;
    /** Upward bias a neck bone wears at rest. */
    public static final double CHAIN_NECK_UP_BIAS = 0.5;
    /** Gaze damping while ridden on the ground. */
    public static final double RIDDEN_GROUND_GAZE_DAMP = 0.8;

    /** Speed at which the ridden gaze reaches its full riding feel. */
    public static final double RIDDEN_GAZE_FULL_SPEED = 0.1;
    /** Per-tick rate at which the ridden gaze eases between modes. */
    public static final double RIDDEN_GAZE_RATE = 0.15;

    /** Lead, in ticks of travel, at which a segment begins to lift. */
    public static final double CHAIN_LIFT_LEAD_TICKS = 8.0;
    /** Largest lift pitch, degrees. */
    public static final double CHAIN_LIFT_MAX_DEG = 90.0;
    /** Exponent of the lift ease. */
    public static final double CHAIN_LIFT_EASE_POWER = 5.0;
    /** Clearance at which a lift begins to answer. */
    public static final double CHAIN_LIFT_CLEAR = 0.1;
    /** Rates the lift chases a rising and a falling target. */
    public static final double CHAIN_LIFT_RISE = 0.75;
    /**
     * With these values the lift chases a rising target more than twice as fast as a falling one,
     * 0.75 against 0.3.
     */
    public static final double CHAIN_LIFT_FALL = 0.3;
    /** Share of the lift taken by the segment's escape direction. */
    public static final double CHAIN_LIFT_SHARE = 0.75;
    /** Terminal speed of point motion. */
    public static final double CHAIN_TERMINAL_SPEED = 0.6;
    /** Largest turn, degrees, the chain follows before unwinding. */
    public static final double CHAIN_TURN_MAX_DEG = 40.0;
    /** Per-tick rate the departing chain drains into its replacement. */
    public static final double CHAIN_FLOW_RATE = 0.3;

    // --- render LOD -------------------------------------------------------

    /** Full-quality draw inside this distance of the camera. */
    public static final double LOD_FULL_BLOCKS = 32.0;
    /** Half animation rate beyond this distance, a quarter beyond
     *  {@link #LOD_QUARTER_BLOCKS}. */
    public static final double LOD_HALF_BLOCKS = 64.0;
    /**
     * The brackets must keep rising, FULL < HALF < QUARTER. Each gap, 32 then 64 blocks, is far
     * wider than the 4-block band.
     */
    public static final double LOD_QUARTER_BLOCKS = 128.0;
    /** Blend band width around each LOD bracket. */
    public static final double LOD_BAND_BLOCKS = 4.0;

    /** Ticks before wings treat a missing velocity as a gap. */
    public static final int WING_VELOCITY_GAP_TICKS = 5;

    /** Ticks the renderer keeps offscreen bodies' solve in step. */
    public static final int OFFSCREEN_RENDER_TICKS = 3;

    // --- world-facing attitude --------------------------------------------

    /** Probe headroom above a bone, blocks. */
    public static final double ATTITUDE_PROBE_HEADROOM = 1.0;
    /** Share of the limb reach at which a slope starts. */
    public static final double ATTITUDE_START_SHARE = 0.5;
    /** Look-ahead depth in ticks of travel. */
    public static final double ATTITUDE_LEAD_TICKS = 4.0;
    /** The hold's duration in ticks. */
    public static final double ATTITUDE_HOLD_TICKS = 3.0;
    /** Steepest handled slope, degrees. */
    public static final double ATTITUDE_MAX_SLOPE_DEG = 45.0;
    /** Movement under which the body counts as still. */
    public static final double ATTITUDE_STILL_MOVE = 0.01;
    /** Re-probe period in ticks while still. */
    public static final int ATTITUDE_STILL_REPROBE_TICKS = 10;
    /** Dead-band under which a target counts as settled. */
    public static final double ATTITUDE_EPSILON = 0.001;
    /** Ticks after which a probe result is stale. */
    public static final int ATTITUDE_STALE_TICKS = 2;
    /** Settle fraction per tick. */
    public static final double ATTITUDE_RATE = 0.35;
    /** Settle fraction per tick on descent. */
    public static final double ATTITUDE_FALL_RATE = 1.0;
    /** Per-tick turn clamp, degrees. */
    public static final double ATTITUDE_MAX_TURN_DEG = 4.0;
    /** Largest lift, blocks. */
    public static final double ATTITUDE_MAX_LIFT = 0.2;
    /** Largest drop, blocks. */
    public static final double ATTITUDE_MAX_FALL = 1.0;

    // --- planted feet -----------------------------------------------------

    /** Foot ease rate per tick. */
    public static final double FOOT_RATE = 0.4;
    /** Maximum foot step per tick. */
    public static final double FOOT_MAX_STEP = 0.3;

    // --- contact-aware stepping -------------------------------------------

    /** Stillness threshold that triggers a step. */
    public static final double STEP_TRIGGER_STILL = 0.6;
    /** Consecutive ticks before a step triggers. */
    public static final int STEP_TRIGGER_TICKS = 6;
    /** Speed under which the body counts as standing. */
    public static final double STEP_STAND_SPEED = 0.01;
    /** Lift applied to clear a clipped step. */
    public static final double STEP_CLIP_LIFT = 0.15;
    /** Step leash as a multiple of the reference. */
    public static final double STEP_LEASH_SHARE = 2.0;
    /** Per-tick step speed. */
    public static final double STEP_SPEED = 0.075;
    /** Share of the step spent lifting. */
    public static final double STEP_LIFT_SHARE = 0.25;
    /** Step lookahead, ticks of travel. */
    public static final int STEP_LEAD_TICKS = 4;
    /** Share of the lookahead applied to a step. */
    public static final double STEP_LEAD_SHARE = 1.0;

    // --- strides and plants -----------------------------------------------

    public static final double STRIDE_SHARE = 0.85;
    public static final double LEAD_DROP_SHARE = 0.5;
    /**
     * At 20 ticks per second, 16 ticks is 0.8 seconds.
     */
    public static final int STRIDE_TICKS = 16;
    public static final double STRIDE_FLOOR_SHARE = 0.4;
    public static final double LIMB_STRAIGHT_SHARE = 0.985;
    public static final double PLANT_IN_SHARE = 0.5;
    public static final double PLANT_OUT_SHARE = 0.0;
    public static final double PLANT_LEASH_SHARE = 0.5;
    public static final double PLANT_HOP_LIFT = 0.25;
    /**
     * This is separate from STEP_RELEASE_TICKS, which is 6. Changing one leaves the other as it
     * is.
     */
    public static final int PLANT_RELEASE_TICKS = 3;
    public static final double PLANT_LEAD_SHARE = 0.6;
    public static final double PROBE_RISE = 1.1;

    /** Per-tick home share of the pace. */
    public static final double STEP_PACE_HOME_SHARE = 4.0;
    /** Ticks a step lasts at most. */
    public static final int STEP_TICKS = 8;
    /** Step-pair hand-off stagger in ticks. */
    public static final int STEP_PAIR_COOLDOWN = 1;

    // --- plants -----------------------------------------------------------

    /** Distance within which a contact still supports a planted foot. */
    public static final double STEP_SUPPORT_TOLERANCE = 0.1;
    /** Lost-support grace before a foot re-homes, ticks. */
    public static final int STEP_RELEASE_TICKS = 6;

    // --- reciprocation ----------------------------------------------------

    /** Swing look-ahead and cooldown in ticks. */
    public static final int SWING_LOOK_TICKS = 3;

    // --- step channels ----------------------------------------------------

    /** Rate the motion channel rises at on a swing. */
    public static final double SWING_RISE_RATE = 0.5;
    /** Rate the motion channel falls back at once no swing keeps it high. */
    public static final double SWING_FALL_RATE = 0.6;

    /** Landing snap rate, per tick. */
    public static final double STEP_LANDING_RATE = 0.5;

    // --- off-ground inertia -----------------------------------------------

    /** Gravity per tick. */
    public static final double ONE_G = 0.08;

    /** Smoothing time constant (ticks) of the load estimator. */
    public static final double LOAD_SMOOTHING_TICKS = 1.5;
}
