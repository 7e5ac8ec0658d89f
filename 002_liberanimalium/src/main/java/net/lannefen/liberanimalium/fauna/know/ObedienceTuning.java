package net.lannefen.liberanimalium.fauna.know;

/**
 * The constants behind {@link Compliance} and {@link Demand}.
 */
public final class ObedienceTuning {

	private ObedienceTuning() {
	}

	// ---------------------------------------------------------------- equilibrium
	/** The floor every equilibrium term adds to. */
	public static final float C_EQ_BASE = 0.15f;
	/** Bond weighs most. Invariant: {@code C_EQ_BASE + C_EQ_BOND_WEIGHT} < 1. */
	public static final float C_EQ_BOND_WEIGHT = 0.60f;
	/**
	 * With the bond weight, the base and all three weights add up to 1.00 (0.15 + 0.60 + 0.15 +
	 * 0.10).
	 */
	public static final float C_EQ_STEADINESS_WEIGHT = 0.15f;
	public static final float C_EQ_SYMPATHY_WEIGHT = 0.10f;

	// ---------------------------------------------------------------- the walls
	public static final float C_MIN = 0.05f;
	/**
	 * force() and load() clamp to these walls; C_MAX is also the cap before any integration.
	 */
	public static final float C_MAX = 0.98f;

	// ---------------------------------------------------------------- the drift
	/** Slowest drift rate. */
	public static final float DRIFT_MIN = 0.0005f;
	/** Fastest drift rate. */
	public static final float DRIFT_MAX = 0.0030f;
	/** Caps how many ticks one integration catches up on. */
	public static final int MAX_INTEGRATE_TICKS = 8;

	// ---------------------------------------------------------------- events
	/** One full feeding. */
	public static final float EVENT_FED = 0.15f;
	/** Doing as told. */
	public static final float EVENT_OBEYED = 0.05f;
	/** Owner damage. */
	public static final float EVENT_OWNER_BLOW = -0.40f;
	/** Multiplies {@code needPressure} each integrated tick: sustained need erodes compliance. */
	public static final float NEEDS_EROSION = -0.0010f;

	// ---------------------------------------------------------------- demand
	public static final float D_STAY_BASE = 0.10f;
	public static final float D_STAY_THREAT = 0.40f;
	public static final float D_FOLLOW_BASE = 0.10f;
	public static final float D_FOLLOW_DANGER = 0.50f;
	public static final float D_FREE = 0.00f;
}
