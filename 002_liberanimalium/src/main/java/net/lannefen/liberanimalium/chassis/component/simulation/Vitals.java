package net.lannefen.liberanimalium.chassis.component.simulation;

import net.minecraft.util.Mth;

/**
 * The body's vital trades between food and health, kept apart from the
 * entity so they can be computed without a world.
 */
public final class Vitals {
	private Vitals() {}

	/**
	 * At or below this food level natural regeneration stops.
	 */
	public static final int STARVING = 10;
	/** A sleeping body heals this much faster. */
	public static final float SLEEP_MULTIPLE = 2.0f;

	/**
	 * Of the meal's nutrition the healing eats at most this share; the
	 * rest stays as belly.
	 */
	public static final float MEAL_HEAL_SHARE = 0.5f;
	/**
	 * One nutrition point mends this many HP.
	 */
	public static final float HP_PER_NUTRITION = 1.0f;

	/**
	 * Natural-regen rate as a factor of the food level: zero at or below
	 * {@link #STARVING}, rising linearly to one at a full belly, and
	 * multiplied by {@link #SLEEP_MULTIPLE} while asleep.
	 */
	public static float healingFactor(int foodLevel, boolean asleep) {
		// For example, food 55 gives 45/90 = 0.5, or 1.0 while asleep. A full belly gives 1, or 2
		// while asleep.
		float fed = (foodLevel - STARVING) / (float) (
				FaunaNeedsSystem.MAX_HUNGER - STARVING);
		float factor = Mth.clamp(fed, 0.0f, 1.0f);
		return asleep ? factor * SLEEP_MULTIPLE : factor;
	}

	/**
	 * The nutrition a meal of {@code nutrition} spends on healing a
	 * body at {@code health}/{@code maxHealth}: no more than
	 * {@link #MEAL_HEAL_SHARE} of the meal, no more than the missing
	 * health costs, zero on a sound body. The belly surplus
	 * ({@code nutrition - spent}) keeps feeding.
	 */
	public static float nutritionSpentHealing(int nutrition,
			float health, float maxHealth) {
		float missing = Math.max(0.0f, maxHealth - health);
		// A full-health body or a meal with no nutrition spends nothing on healing.
		if (missing <= 0.0f || nutrition <= 0) return 0.0f;
		float affordable = nutrition * MEAL_HEAL_SHARE;
		// For example, nutrition 4 with 5 HP missing spends min(2, 5) = 2.
		return Math.min(affordable, missing / HP_PER_NUTRITION);
	}

	/** The health a meal's spent nutrition restores. */
	public static float healthFromNutrition(float nutritionSpent) {
		// Negative input gives 0 health rather than damage.
		return Math.max(0.0f, nutritionSpent) * HP_PER_NUTRITION;
	}
}
