package net.lannefen.liberanimalium.fauna.behavior;

/**
 * Keeps the behavior tuning constants together instead of scattering values through the ticking code.
 */
public final class BehaviorTuning {
    /**
     * Holds constants only and is never instantiated.
     */
    private BehaviorTuning() {
    }

    /** Extra reach beyond the body width within which a gift is taken or laid. */
    public static final double BRING_REACH = 1.5;

    /**
     * Constants ending in TICKS count game ticks.
     */
    public static final double RESCUE_PAST = 24.0;
    public static final double RESCUE_REAIM = 2.0;
    public static final double RESCUE_LOOKAHEAD_TICKS = 60.0;
    public static final double RESCUE_FLOOR = 3.0;
    public static final double RESCUE_LINED = 0.7;
    public static final float RESCUE_TURN_URGENCY = 0.3f;
    public static final double RESCUE_RISE = 4.0;
    public static final double RESCUE_MIN_PACE = 0.5;
    public static final double RESCUE_UNDER = 10.0;
    public static final long RESCUE_REALIGHT_TICKS = 40L;
    public static final long RESCUE_CARRY_TICKS = 300L;
    public static final double RESCUE_DESCENT = 12.0;
    public static final float RESCUE_SETTLE_URGENCY = 0.5f;

    /** Pace when walking to a gift or to the owner. */
    public static final float BRING_URGENCY = .8f;

    /** Shortest wander pause. */
    public static final int WANDER_PAUSE_MIN = 40;
    public static final int FLIGHT_LEGS = 3;
    /** Wander pace. */
    public static final float WANDER_URGENCY = 1f;
    /** Wander pause spread. */
    public static final int WANDER_PAUSE_SPREAD = 120;
    public static final float HERD_SYNC = 0.75f;

    /** Wander range bounds. */
    public static final int WANDER_RANGE_MIN = 6;
    public static final int WANDER_RANGE_MAX = 20;

    public static final int WANDER_RETRY_TICKS = 20;

    /** Full rotation in degrees. */
    public static final int FULL_CIRCLE_DEGREES = 360;

    public static final int SALT_RANGE = 1;
    public static final int SALT_ANGLE = 2;

    /** Obedience urgency. */
    public static final float OBEY_URGENCY = 1f;

    public static final double COMPANION_RING_MULTIPLE = 2;

    /** The least distance at which a follower sprints; see {@link #followSprintLine}. */
    public static final double FOLLOW_SPRINT_BLOCKS = 16;
    /** Margin added to the ring in {@link #followSprintLine}. */
    public static final double FOLLOW_SPRINT_RING_MARGIN = 4;
    public static final float FOLLOW_WALK_FLOOR = .3f;
    public static final float FOLLOW_CREEP_SHARE = .3f;
    /**
     * Where a follow turns from sprint to walk: the ring plus its margin, but never under
     * {@link #FOLLOW_SPRINT_BLOCKS}.
     */
    public static double followSprintLine(double ringReleases) {
        // E.g. a ring of 14 gives max(16, 18) = 18; a ring of 8 gives 16.
        return Math.max(FOLLOW_SPRINT_BLOCKS, ringReleases + FOLLOW_SPRINT_RING_MARGIN);
    }
    public static final double FOLLOW_SIGHT_LIFT = 1;
    public static final long FOLLOW_HIDDEN_PATIENCE_TICKS = 200;
    public static final double FOLLOW_SPRINT_EXIT_SHARE = 0.75;

    /** Rest urgency. */
    public static final float REST_URGENCY = 1f;
    public static final int REST_SETTLE_TICKS = 300;

    /** Investigation urgency. */
    public static final float INVESTIGATE_URGENCY = 1f;

    // How many roam targets are tried.
    public static final int ROAM_ATTEMPTS = 10;
    public static final long ROAM_SALT_STEP = 31;
    public static final int ROAM_POLAR_SPAN_DEG = 150;
    public static final int ROAM_POLAR_SPREAD_DEG = 75;

    public static final int SHOO_STEP_TICKS = 40;
    public static final int SHOO_WARN_TICKS = 80;
    public static final float SHOO_RELEASE_SHARE = .66f;
    public static final float SHOO_URGENCY = .4f;

    // Forage urgency.
    public static final float FORAGE_URGENCY = 1f;
    public static final double FORAGE_LEAVE_SLACK_BODIES = .5;
    public static final int CURIOSITY_DWELL_TICKS = 150;

    public static final float SOLICIT_URGENCY = .3f;
    public static final double SOLICIT_RING_MULTIPLE = 2;

    public static final float BUCK_URGENCY = 1f;
    public static final int BUCK_RANGE_MIN = 10;
    public static final int BUCK_RANGE_MAX = 20;
    public static final int BUCK_LEG_MIN_TICKS = 40;
    public static final int BUCK_LIFT_BLOCKS = 12;
    public static final int BUCK_REAR_SLOW_TICKS = 200;
    public static final int BUCK_REAR_FAST_TICKS = 80;

    public static final double PILFER_LUNGE = 1.0;
    public static final float PILFER_SIDLE_URGENCY = .45f;
    public static final float PILFER_LUNGE_URGENCY = 1f;
    public static final double PILFER_ESCAPE_RANGE = 12.0;

    public static final float LOAF_URGENCY = 1f;
    public static final double LOAF_NEAR = 2.0;
    public static final double LOAF_SEAT_TOLERANCE = .25;

    public static final double PERCH_REACH = 1.5;
    public static final float PERCH_URGENCY = 1f;
    public static final int PERCH_REFUSALS = 40;
}
