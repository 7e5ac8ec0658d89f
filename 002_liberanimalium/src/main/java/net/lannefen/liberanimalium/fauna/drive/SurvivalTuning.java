/*
 * Constants read by the drives, with one derived threshold. ThreatDrive blends its threshold
 * between THREAT_THETA_TIMID and THREAT_THETA_BOLD by one minus courage, and adds herd contagion
 * to fear only once it reaches PANIC_FRACTION. RivalDrive borrows the prey patience and the
 * unreachable gate for its rivals, and StuckDrive feels its pressure against STUCK_THETA.
 * THREAT_THETA_BOLD and RETREAT_REAIM_COS are computed once at class initialization; the latter is
 * cos(π/8), about 0.924.
 */
package net.lannefen.liberanimalium.fauna.drive;

/**
 * Tuning values for the survival drives: threat, flight, hunting, warning, patrol and
 * getting unstuck.
 */
public final class SurvivalTuning {

	/**
	 * Not instantiable; every member is static.
	 */
	private SurvivalTuning() {
	}

	// ======================================================================
	// Threat.
	// ======================================================================

	public static final float THREAT_THETA_TIMID = 0.25F;

	/** The threat threshold of a fully bold animal. */
	public static final float THREAT_THETA_BOLD = maxThreatTheta() * 0.9F;

	public static final float BUCK_THETA = 0.25F;

	// ======================================================================
	// Flee.
	// ======================================================================

	public static final int FLEE_DISTANCE = 24;

	public static final float FLEE_URGENCY = 1.0F;

	public static final double FLEE_PANIC_GAP = 6.0;

	/** The cosine of the angle past which a retreat is re-aimed. */
	public static final float RETREAT_REAIM_COS = (float) Math.cos(Math.PI / 8);

	public static final int FLEE_REAIM_MIN_TICKS = 20;

	// ======================================================================
	// Hunt.
	// ======================================================================

	public static final float PREY_THETA_KEEN = 0.3F;

	public static final float PREY_THETA_RELUCTANT = 0.7F;

	public static final float PREY_DISTANCE_HALF = 0.5F;

	public static final float PREY_DISTANCE_EXPONENT = 1.5F;

	/** The factor applied to a target that has become unreachable. */
	public static final float PREY_UNREACHABLE_GATE = 0.25F;

	/**
	 * RivalDrive.press and RivalDrive.held pass this, with the creature's age, to
	 * Representation.unreachableAt. Once that reports unreachable, the press is multiplied by
	 * PREY_UNREACHABLE_GATE, so a full alarm of 1.0 counts as 0.25. An open dispute then also
	 * stops holding the press at the threshold.
	 */
	public static final int PREY_PATIENCE_TICKS = 200;

	public static final float CONTRACT_FAR_FLOOR = 0.25F;

	public static final double WAR_SPAN = 48.0;

	public static final float PREY_SWITCH_BIAS = 2.0F;

	public static final float ENMITY_THETA_BOLD = 0.12F;

    public static final float ENMITY_THETA_TIMID = 0.45F;

	public static final float ENMITY_URGENCY = 1.0F;

	public static final float FORAGE_GIFT_FLOOR = 0.35f;

	public static final float APPETITE_ABSORB_PLACID = 0.4F;

	public static final float APPETITE_ABSORB_FIERCE = 0.95F;

	public static final float APPETITE_ABSORB_AXES = 2.0F;

	// ======================================================================
	// Warn.
	// ======================================================================

	public static final float WARN_LEAD_SHARE = 0.6F;

	public static final float WARN_CEILING = 0.2F;

	public static final float WARN_OFFER_RELIEF = 0.75F;

	public static final float WARN_OFFER_SHADE_SHARE = 0.5F;

	public static final float HUNT_URGENCY = 1.0F;

	public static final double STRIKE_RANGE = 3.0;

	public static final double FLEE_VANTAGE_MULTIPLE = 2.0;

	// ======================================================================
	// Graze and patrol.
	// ======================================================================

	public static final float FOOD_PER_MAX_HEALTH = 2.5F;

	public static final int PATROL_MIN_INTERVAL_TICKS = 40;

	public static final int PATROL_IDLE_MULTIPLE = 4;

	public static final int PATROL_RANGE_MIN = 10;

	public static final int PATROL_RANGE_MAX = 40;

	public static final float PATROL_URGENCY = 1.0F;

	// ======================================================================
	// Stuck.
	// ======================================================================

	public static final float STUCK_THETA = 0.5F;

	public static final float STUCK_DECAY_PER_THINK = 0.97F;

	public static final int STUCK_FAILURES_TO_ACT = 5;

	public static final float STUCK_PRESSURE_PER_FAILURE = 0.2F;

	public static final int STUCK_RUNG_TICKS = 40;

	public static final int UNSTICK_RANGE_MIN = 8;

	public static final int UNSTICK_RANGE_MAX = 24;

	public static final float UNSTICK_URGENCY = 1.0F;

	// ======================================================================
	// Panic.
	// ======================================================================

	/** The herd contagion at which panic spreads. */
	public static final float PANIC_FRACTION = 0.34F;

	/**
	 * ThreatDrive.threatPoints passes this to Herd.fleeing, together with the creature's age, once
	 * contagion reaches PANIC_FRACTION. The flight direction it returns places an extra flee point
	 * FLEE_DISTANCE blocks behind the creature's position.
	 */
	public static final int PANIC_MEMORY_TICKS = 30;

	public static final float STARTLE_SPIKE = 0.5F;

	// ======================================================================
	// Pilfer.
	// ======================================================================

	public static final float PILFER_THETA_BOLD = 0.15F;

	public static final float PILFER_THETA_TIMID = 0.6F;

	/**
	 * The largest threat threshold, derived from a ceiling of 0.7.
	 */
	private static float maxThreatTheta() {
		// With a ceiling of 0.7, (1 − 0.7) / 0.7 is about 0.4286, whose fourth root is about
		// 0.809, so THREAT_THETA_BOLD comes to about 0.728. It reads no static field, so calling
		// it from THREAT_THETA_BOLD's initializer, before the later constants are assigned, still
		// gives the full value.
		double ceiling = 0.7F;
		return (float) Math.pow((1 - ceiling) / ceiling, 0.25);
	}
}
