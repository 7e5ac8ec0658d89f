package net.lannefen.liberanimalium.fauna.behavior;

/**
 * The tuning of the creature behaviours: the wander pacing, the follow distances, the rest settle, the shoo escalation, the buck and the take-in styles.
 *
 * <p>Centralised here so an intent can be retimed without hunting through each class.
 */
public final class BehaviorTuning {

    /**
     * Worked figures for the constants below. A wander pause runs 40 to 160 ticks when the spread
     * share lies in [0, 1]. A wander step reaches 6 to 20 blocks, and a buck bolt 10 to 20. A shoo
     * releases at 0.66 × 80 ≈ 53 ticks into its warning. A solicit keeps twice its ring away. The
     * rear cadence ranges from 200 ticks when placid to 80 when volatile, and Buck.rearInterval
     * interpolates between these in that order, so raising the fast value above the slow one would
     * make volatile animals rear less often. The salt offsets and ROAM_SALT_STEP feed seeded
     * draws, so changing them moves every picked point and angle without changing their spread.
     * FOLLOW_WALK_FLOOR and FOLLOW_CREEP_SHARE share the value 0.3 but are tuned separately.
     */
    private BehaviorTuning() {
        // pure tuning
    }


    // Wander - the idle pacing: a stop holds WANDER_PAUSE_MIN plus a share of WANDER_PAUSE_SPREAD.

    /** The pause every wander animal holds before the spread is added, in ticks. */
    public static final int WANDER_PAUSE_MIN = 40;

    /** The number of legs a flying wander strings together. */
    public static final int FLIGHT_LEGS = 3;

    /** The urgency a wander moves at. */
    public static final float WANDER_URGENCY = 1.0F;

    /** The spread the wander pause adds on top of {@link #WANDER_PAUSE_MIN}, in ticks. */
    public static final int WANDER_PAUSE_SPREAD = 120;

    /** How strongly a herd's wander is synchronised. */
    public static final float HERD_SYNC = 0.75F;

    /** The minimum reach of a wander step, in blocks. */
    public static final int WANDER_RANGE_MIN = 6;

    /** The maximum reach of a wander step, in blocks. */
    public static final int WANDER_RANGE_MAX = 20;

    /** How long a wander waits before it retries a failed pick, in ticks. */
    public static final int WANDER_RETRY_TICKS = 20;

    /** A full turn, in degrees. */
    public static final int FULL_CIRCLE_DEGREES = 360;

    /** The salt offset for a wander's range draw. */
    public static final int SALT_RANGE = 1;

    /** The salt offset for a wander's angle draw. */
    public static final int SALT_ANGLE = 2;

    /** The urgency an obeyed order moves at. */
    public static final float OBEY_URGENCY = 1.0F;

    // Rest - the settle.

    /** The urgency a rest moves at. */
    public static final float REST_URGENCY = 1.0F;

    /** How long a rest takes to settle, in ticks. */
    public static final int REST_SETTLE_TICKS = 300;

    /** The urgency an investigation moves at. */
    public static final float INVESTIGATE_URGENCY = 1.0F;

    // Roam - the shared far-point pick.

    /** How many candidate points a roam pick tries. */
    public static final int ROAM_ATTEMPTS = 10;

    /** The salt step between roam attempts. */
    public static final long ROAM_SALT_STEP = 31L;

    /** The polar span a roam pick covers, in degrees. */
    public static final int ROAM_POLAR_SPAN_DEG = 150;

    /** The polar spread a roam pick covers, in degrees. */
    public static final int ROAM_POLAR_SPREAD_DEG = 75;

    // Buck - the ridden panic: bolt legs toward far points, broken by rears.

    /** The urgency a buck moves at. */
    public static final float BUCK_URGENCY = 1.0F;

    /** The minimum horizontal reach of a buck's bolt target, in blocks. */
    public static final int BUCK_RANGE_MIN = 10;

    /** The maximum horizontal reach of a buck's bolt target, in blocks. */
    public static final int BUCK_RANGE_MAX = 20;

    /** The fewest ticks between bolt legs. */
    public static final int BUCK_LEG_MIN_TICKS = 40;

    /** How high a flier lifts a bolt target, in blocks. */
    public static final int BUCK_LIFT_BLOCKS = 12;
    /** The ticks between rears for a placid animal. */
    public static final int BUCK_REAR_SLOW_TICKS = 200;
    /** The ticks between rears for a volatile animal. */
    public static final int BUCK_REAR_FAST_TICKS = 80;

    // Follow - stay inside the ring, creep beyond it, and sprint to close only once the gap grows large.

    /** How many times its ring the leader may pull away before the animal goes to a sprint. */
    public static final double COMPANION_RING_MULTIPLE = 2.0;

    /**
     * The floor of the sprint line for a small ring - see {@link #followSprintLine(double)}.
     */
    public static final double FOLLOW_SPRINT_BLOCKS = 16.0;

    /**
     * The height added to the sight line toward the leader, in blocks.
     */
    public static final double FOLLOW_SIGHT_LIFT = 1.0;

    /** How long a leader may stay out of sight before it counts as hidden, in ticks. */
    public static final long FOLLOW_HIDDEN_PATIENCE_TICKS = 200L;

    /**
     * Where an animal leaves its sprint, as a share of the sprint line - a shade inside it, for hysteresis.
     */
    public static final double FOLLOW_SPRINT_EXIT_SHARE = 0.75;

    /**
     * How far the sprint line sits beyond the ring, in blocks - see {@link #followSprintLine(double)}.
     */
    public static final double FOLLOW_SPRINT_RING_MARGIN = 4.0;

    /**
     * The lowest walk pace of a follow, as a share of full speed.
     */
    public static final float FOLLOW_WALK_FLOOR = 0.3F;

    /**
     * The pace of a creep beyond the ring, as a share of full speed.
     */
    public static final float FOLLOW_CREEP_SHARE = 0.3F;

    // Shoo - the escalation, tuned to be pushable off without bloodshed.

    /** The ticks between shoo steps. */
    public static final int SHOO_STEP_TICKS = 40;

    /** The span a shoo warning lasts, in ticks. */
    public static final int SHOO_WARN_TICKS = 80;

    /** At what share of the warning span the shoo releases. */
    public static final float SHOO_RELEASE_SHARE = 0.66F;

    /** The urgency a shoo moves at. */
    public static final float SHOO_URGENCY = 0.4F;

    // Take-in - foraging, curiosity and soliciting.

    /** The urgency a forage moves at. */
    public static final float FORAGE_URGENCY = 1.0F;

    /** The curiosity investigation dwell, in ticks. */
    public static final int CURIOSITY_DWELL_TICKS = 150;

    /** The urgency a solicit moves at. */
    public static final float SOLICIT_URGENCY = 0.3F;

    /** How many times its ring a solicit keeps its distance. */
    public static final double SOLICIT_RING_MULTIPLE = 2.0;

    // Pilfer - sidle to the spot, then lunge at the block.

    /** The lunge's reach, in blocks. */
    public static final double PILFER_LUNGE = 1.0;

    /** The urgency a pilfer sidles at. */
    public static final float PILFER_SIDLE_URGENCY = 0.45F;

    /** The urgency a pilfer lunges at. */
    public static final float PILFER_LUNGE_URGENCY = 1.0F;

    /** The range a pilferer escapes to, in blocks. */
    public static final double PILFER_ESCAPE_RANGE = 12.0;

    // Loaf - walk to a perch and lie down on it.

    /** The urgency a loaf moves at. */
    public static final float LOAF_URGENCY = 1.0F;

    /** How near the perch a loafer must be, in blocks. */
    public static final double LOAF_NEAR = 2.0;

    /** The tolerance within which an animal still reads as sitting on its seat, in blocks. */
    public static final double LOAF_SEAT_TOLERANCE = 0.25;

    // Perch - a flier's settle.

    /** The reach within which a perch counts as reached, in blocks. */
    public static final double PERCH_REACH = 1.5;

    /** The urgency a perch moves at. */
    public static final float PERCH_URGENCY = 1.0F;

    /**
     * How many refusals a perch tolerates before it gives up.
     */
    public static final int PERCH_REFUSALS = 40;

    /**
     * The distance at which a follower sprints for a given ring: the ring plus {@link #FOLLOW_SPRINT_RING_MARGIN}, but never less than {@link #FOLLOW_SPRINT_BLOCKS}.
     *
     * @param ring the follow ring, in blocks
     * @return the sprint line, in blocks
     */
    public static double followSprintLine(double ring) {
        // Examples: a ring of 4 gives max(16, 8) = 16, and a ring of 14 gives 18. With the 0.75
        // exit share, the 18-block line releases the sprint at 13.5 blocks.
        return Math.max(FOLLOW_SPRINT_BLOCKS, ring + FOLLOW_SPRINT_RING_MARGIN);
    }
}
