package net.lannefen.liberanimalium.fauna.identity;

import net.minecraft.util.Mth;

/**
 * The tuning constants for {@link Temper} — named, not buried as literals in the calculus.
 */
public final class TemperTuning {

    /**
     * Density-shaping exponent for the extreme-leaning traits (energy, bravery, sympathy,
     * aggression, nervousness). Any {@code k < 1} concentrates the distribution toward the 0 / 1
     * ends, so most individuals of a species come out clearly high or low rather than pooling at
     * the middle.
     */
    public static final float EXTREME_EXPONENT = 0.6F;

    /**
     * Density-shaping exponent for the moderate-leaning traits (dominance), pulling a draw
     * gently <em>toward</em> the middle so extreme dominance is the exception.
     */
    public static final float MODERATE_EXPONENT = 1F / 0.6F;

    /**
     * Strength of the trait correlations, in {@code [0, 1]}: the fraction of the way a correlated
     * trait's draw is moved toward its target. The rest of the draw's own variance survives.
     */
    public static final float CORRELATION = 0.6F;

    /**
     * Seed salt for the energy trait.
     */
    public static final long SALT_ENERGY = 3840310289L;

    /**
     * Seed salt for the bravery trait.
     */
    public static final long SALT_BRAVERY = 3030900749L;

    /**
     * Seed salt for the sympathy trait.
     */
    public static final long SALT_SYMPATHY = 1394055697L;

    /**
     * Seed salt for the aggression trait.
     */
    public static final long SALT_AGGRESSION = 2791564625L;

    /**
     * Seed salt for the dominance trait.
     */
    public static final long SALT_DOMINANCE = 3492813335L;

    /**
     * Seed salt for the nervousness trait.
     */
    public static final long SALT_NERVOUSNESS = 1588004178L;

    /**
     * Half-width of the pace spread: {@link #paceMultiplier} lies in {@code [1 - PACE_SPREAD,
     * 1 + PACE_SPREAD]}.
     */
    public static final float PACE_SPREAD = 0.15F;

    /**
     * The pace multiplier for an energy reading: linear across the spread, so {@code energy 0}
     * gives the low edge, {@code 0.5} exactly {@code 1.0}, and {@code energy 1} the high edge.
     */
    public static float paceMultiplier(float energy) {
        // Out-of-range energy is clamped first. For example, energy 0.25 gives 0.85 + 0.25 × 0.30
        // = 0.925, and no value leaves [0.85, 1.15].
        return Mth.lerp(Mth.clamp(energy, 0F, 1F), 1F - PACE_SPREAD, 1F + PACE_SPREAD);
    }

    /**
     * Holds constants only and is never instantiated.
     */
    private TemperTuning() {
    }
}
