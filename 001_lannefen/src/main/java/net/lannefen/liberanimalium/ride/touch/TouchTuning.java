package net.lannefen.liberanimalium.ride.touch;

/**
 * Tuning for a rider's touching limbs: the grip's ease-in, the sway and the stroke cycle.
 */
public final class TouchTuning {
	/**
	 * Constants only, never instantiated. The ease and sway rates are in hertz, while the stroke
	 * period is in ticks, so the two groups use different time units.
	 */
	private TouchTuning() {}

	// === Grip ===
	/** Hz at which the touch eases in and out. */
	public static final double TOUCH_EASE_HZ = 2.5;
	/** Below this grip the touch counts as eased out. */
	public static final float EASED_OUT = 0.01f;

	/** Hz at which the grip eases in and out. */
	public static final double GRIP_EASE_HZ = 2.0;

	/** Sway spring frequency (Hz). */
	public static final double SWAY_HZ = 2.2;
	/** Sway damping ratio ζ. */
	public static final double SWAY_DAMPING = 0.55;
	/** Sway gain. */
	public static final double SWAY_GAIN = 0.9;
	/** Sway clamp. */
	public static final double SWAY_LIMIT = 0.12;

	/** How far the empty arm of a one-handed pose is dropped. */
	public static final float OFF_HAND_DROP = 0.8f;

	// === Stroke ===
	/** The stroke cycle's period in ticks. */
	public static final float STROKE_PERIOD_TICKS = 20f;
	/** The stroke's dip depth. */
	public static final float STROKE_DOWN = 0.25f;
	/** Length of each stroke. */
	public static final float STROKE_LENGTH = 0.12f;
	/** Pitch of the stroke, in degrees. */
	public static final float STROKE_PITCH = 25f;
	/** Rocking of the hand during the stroke, in degrees. */
	public static final float STROKE_ROCK = 10f;
	/** Resting arm pitch of the stroke, in radians. */
	public static final float STROKE_ARM = -1.2083049f;
	/** Arm pitch swing over the stroke, added to {@link #STROKE_ARM}. */
	public static final float STROKE_SWING = 0.2f;
}
