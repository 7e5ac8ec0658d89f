package net.lannefen.liberanimalium.fauna.maneuver;

/** The numeric tuning of the {@link Posture#of} formulas. */
public final class PostureTuning {
    /** HUNT covert (stalk) base. */
    public static final float STALK_BASE = 0.5f;
    /** The STALK read's timidity and observed terms -- the shy and the watched sneak harder. */
    public static final float STALK_TIMIDITY = 0.15f;
    public static final float STALK_OBSERVED = 0.1f;
    /** HUNT grip: base plus an additive aggression term. */
    public static final float HUNT_GRIP_BASE = 0.19f;
    /**
     * Example: aggression 0.5 gives hunt grip 0.19 + 0.05 = 0.24.
     */
    public static final float HUNT_GRIP_AGGRESSION = 0.1f;
    /** FIGHT radial: keep range, release deeper when wounded. */
    public static final float FIGHT_RADIAL_BASE = 0.45f;
    public static final float FIGHT_RADIAL_AGGRESSION = 0.5f;
    /**
     * At health 0 this subtracts 0.95, which is exactly what base plus the aggression term reach
     * at aggression 1, so radial clamps to 0.
     */
    public static final float FIGHT_RADIAL_WOUND = 0.95f;
    /** FIGHT tangential: lateral drive from nerves, damped by bravery. */
    public static final float FIGHT_TANGENTIAL_BASE = 0.35f;
    public static final float FIGHT_TANGENTIAL_NERVES = 0.5f;
    public static final float FIGHT_TANGENTIAL_BRAVERY = 0.3f;
    /** NERVES_AGGRESSION_DAMP: Aggression damps the nerves->tangential drive -- aggressive bodies drive
     * less sideways than timid ones under the same signal. */
    public static final float FIGHT_NERVES_AGGRESSION_DAMP = 0.8f;
    /** FIGHT covert: timid, wounded bodies seek cover. */
    public static final float FIGHT_COVERT = 0.27f;
    /** The fight strain terms: strain widens the swing and opens range. */
    public static final float FIGHT_TANGENTIAL_STRAIN = 0.5f;
    /**
     * At full strain radial loses 0.45 and tangential gains 0.5 (FIGHT_TANGENTIAL_STRAIN).
     */
    public static final float FIGHT_RADIAL_STRAIN = 0.45f;
    /** Grip: brave, aggressive bodies commit; in a FIGHT the wounded let go. */
    public static final float GRIP_BASE = 0.3f;
    public static final float GRIP_BRAVERY = 0.4f;
    public static final float GRIP_AGGRESSION = 0.3f;
    /**
     * Base plus both terms is 1.0 at bravery and aggression 1, so health 0 drives FIGHT grip to 0
     * for any make-up.
     */
    public static final float GRIP_WOUND = 1.0f;
    /** POSTURE (display) arm: keep distance, swing laterally. */
    public static final float DISPLAY_RADIAL = 0.3f;
    public static final float DISPLAY_TANGENTIAL_BASE = 0.6f;
    public static final float DISPLAY_TANGENTIAL_AGGRESSION = 0.3f;
    /** SPACE arm (defended zone). */
    public static final float SPACE_RADIAL = 0.25f;
    public static final float SPACE_TANGENTIAL_BASE = 0.2f;
    public static final float SPACE_TANGENTIAL_AGGRESSION = 0.45f;
    /** FLEE arm: slight lateral swing, cover rising with wounds. */
    public static final float FLEE_TANGENTIAL = 0.15f;
    public static final float FLEE_COVERT_BASE = 0.4f;
    public static final float FLEE_COVERT_WOUND = 0.5f;
    /**
     * Read as-is by the COURT arm with no trait terms.
     */
    public static final float COURT_RADIAL = 0.85f;
    public static final float COURT_TANGENTIAL = 0.35f;
    public static final float COURT_GRIP = 0.7f;
    /** The everyday body (SOCIAL arm). */
    public static final float SOCIAL_RADIAL = 0.4f;
    public static final float SOCIAL_TANGENTIAL = 0.5f;
    public static final float SOCIAL_GRIP = 0.6f;

    private PostureTuning() {}
}
