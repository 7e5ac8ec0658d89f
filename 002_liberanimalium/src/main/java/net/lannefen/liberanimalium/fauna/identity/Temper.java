package net.lannefen.liberanimalium.fauna.identity;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.util.Mth;

/**
 * An individual's temper: six {@link Trait} readings, each a pure function of {@code (uuid,
 * species)}.
 *
 * <p><b>Energy</b>, <b>bravery</b> and <b>sympathy</b> are drawn independently and pushed toward
 * the extremes. <b>Aggression</b> is pulled toward high energy, high bravery and low sympathy.
 * <b>Dominance</b> is pulled toward the mean of energy, bravery and aggression, and pushed toward
 * the middle. <b>Nervousness</b> is pulled toward high energy and low bravery.
 *
 * <p>Every value is then mapped into the species' {@link SpeciesProfile#traitBand band}, so density
 * shaping and correlation can bend the shape but never break the species' bounds.
 */
public final class Temper {

    private final float[] values;

    private Temper(float[] values) {
        this.values = values;
    }

    /** Derives this individual's temper from its {@code uuid} and species. */
    public static Temper of(UUID uuid, SpeciesProfile species) {
        float energy = extreme(Seeds.unit(uuid, TemperTuning.SALT_ENERGY));
        float bravery = extreme(Seeds.unit(uuid, TemperTuning.SALT_BRAVERY));
        float sympathy = extreme(Seeds.unit(uuid, TemperTuning.SALT_SYMPATHY));

        // Lies in [0, 1]. Energy 1, bravery 1 and sympathy 0 give 1; any reading with sympathy 1
        // gives 0.
        float aggressionTarget = (energy + bravery) * (1F - sympathy) / 2F;
        float aggression = extreme(pull(Seeds.unit(uuid, TemperTuning.SALT_AGGRESSION), aggressionTarget));

        float dominanceTarget = mean(energy, bravery, aggression);
        // Dominance alone is pulled toward the middle after correlation; every other trait is
        // pushed outward.
        float dominance = moderate(pull(Seeds.unit(uuid, TemperTuning.SALT_DOMINANCE), dominanceTarget));

        // Lies in [0, 1]. Energy 1 with bravery 0 gives 1, and equal energy and bravery give 0.5.
        float nervousnessTarget = (energy - bravery + 1F) / 2F;
        float nervousness = extreme(pull(Seeds.unit(uuid, TemperTuning.SALT_NERVOUSNESS), nervousnessTarget));

        // Slots are filled by ordinal, so reordering Trait does not change any reading. A trait
        // added without a line here keeps a raw 0 before banding.
        float[] v = new float[Trait.values().length];
        v[Trait.AGGRESSION.ordinal()] = aggression;
        v[Trait.BRAVERY.ordinal()] = bravery;
        v[Trait.DOMINANCE.ordinal()] = dominance;
        v[Trait.ENERGY.ordinal()] = energy;
        v[Trait.NERVOUSNESS.ordinal()] = nervousness;
        v[Trait.SYMPATHY.ordinal()] = sympathy;

        // The phenotype is the ceiling: every individual sits inside its species band.
        for (Trait trait : Trait.values()) {
            // Banding runs last, after correlation and shaping, so no correlated target can leave
            // the species' bounds.
            v[trait.ordinal()] = inBand(v[trait.ordinal()], species.traitBand(trait.key()));
        }
        return new Temper(v);
    }

    /** This individual's reading of {@code trait}, a value in {@code [0, 1]}. */
    public float get(Trait trait) {
        return values[trait.ordinal()];
    }

    /** Maps the raw {@code t} into the ordered {@code band}. */
    private static float inBand(float t, float[] band) {
        // Band ends may come in either order and are clamped into [0, 1]. The band needs at least
        // two entries.
        float lo = Mth.clamp(Math.min(band[0], band[1]), 0F, 1F);
        float hi = Mth.clamp(Math.max(band[0], band[1]), 0F, 1F);
        // For example, t = 0.5 in band [0.2, 0.6] gives 0.4.
        return Mth.clamp(Mth.lerp(Mth.clamp(t, 0F, 1F), lo, hi), lo, hi);
    }

    /** Arithmetic mean. */
    private static float mean(float... values) {
        float sum = 0F;
        for (float v : values) sum += v;
        // Only ever called here with three values; an empty call would divide zero by zero and
        // give NaN.
        return sum / values.length;
    }

    /**
     * Moves a raw draw {@link TemperTuning#CORRELATION} of the way toward a correlated target, so
     * some of the draw's own variance survives the correlation.
     */
    private static float pull(float raw, float correlatedTarget) {
        // With CORRELATION 0.6, a raw 0.2 pulled toward target 1 becomes 0.2 + 0.6 × 0.8 = 0.68.
        return Mth.lerp(TemperTuning.CORRELATION, raw, Mth.clamp(correlatedTarget, 0F, 1F));
    }

    /** Pushes {@code t} toward the 0 / 1 extremes (density shaping — most values end up near the ends). */
    private static float extreme(float t) {
        return skew(t, TemperTuning.EXTREME_EXPONENT);
    }

    /** Pulls {@code t} gently toward the middle (density shaping). */
    private static float moderate(float t) {
        return skew(t, TemperTuning.MODERATE_EXPONENT);
    }

    private static float skew(float t, float exponent) {
        float x = Mth.clamp(t, 0F, 1F);
        // Symmetric about 0.5, and 0, 0.5 and 1 are fixed. With exponent 0.6, 0.75 becomes about
        // 0.83; with 1/0.6, it becomes about 0.66.
        double d = Math.abs(x - 0.5F) * 2D;
        float skewed = (float) Math.pow(d, exponent) / 2F;
        return x < 0.5F ? 0.5F - skewed : 0.5F + skewed;
    }

    /** A copy of all six readings, indexed by {@link Trait#ordinal()}. */
    public float[] readings() {
        // A copy, so callers cannot change this individual's readings.
        return values.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Trait trait : Trait.values()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(trait.key()).append('=')
                    .append(String.format("%.2f", get(trait)));
        }
        return sb.toString();
    }
}
