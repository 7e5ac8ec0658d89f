package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;

/**
 * The numbers behind {@link Manner}, in one place. Comparisons are squashed into 0-1 under a ceiling; these constants are
 * the only place that shape is tuned.
 */
public final class MannerTuning {

	private MannerTuning() {
	}

	/** How much the moment itself counts. */
	public static final float PRESENT = 0.15f;
	/** How much a creature's temper counts. */
	public static final float DISPLAY = 0.85f;
	/** How much crouching discounts the comparison. */
	public static final float CROUCH_DISCOUNT = 0.35f;
	/** How much armour counts in the comparison. */
	public static final float ARMOUR_WEIGHT = 0.3f;
	/** The ceiling on the soft share. */
	public static final float SOFT_MAX_SHARE = 0.4f;
	/** The speed other speeds are measured against. */
	public static final float REFERENCE_SPEED = 0.36f;

	/** How long a zone of pressure lasts before it fades halfway to nothing. */
	public static final int PRESS_HALF_LIFE_TICKS = 80;

	/** The fraction of held pressure retained per tick, with the half-life scaled by nervousness. */
	public static double pressRetentionPerTick(final float nervosity) {
		// A nervous creature carries what it meets longer.
		double half = Mth.lerp(Mth.clamp(nervosity, 0f, 1f), 0.6, 1.4) * PRESS_HALF_LIFE_TICKS;
		// Per-tick factor r with r^half = 0.5, so held pressure halves every half ticks. Nervosity
		// is clamped to 0-1 first: 0 gives a 48-tick half-life, 1 gives 112.
		return Math.pow(0.5, 1.0 / half);
	}

	/** How fast charge climbs per tick while a studied event keeps firing. */
	public static final double PRESS_CHARGE_PER_TICK = 1.0 / 160.0;

	/** The ceiling at {@code share = 1}: present 1.0x, loud 1.8x, reach 2.0x. */
	public static final float REACH_LOUD = 2.0f;
	/**
	 * Present and loud gains at share 1; keep these in step with the ceilings listed above.
	 */
	public static final float GAIN_PRESENT = 1.0f;
	public static final float GAIN_LOUD = 1.8f;

	/** How fast held pressure rises per tick. */
	public static final double PRESS_RISE_PER_TICK = 1.0 - Math.pow(0.5, 2.0 / PRESS_HALF_LIFE_TICKS);
}
