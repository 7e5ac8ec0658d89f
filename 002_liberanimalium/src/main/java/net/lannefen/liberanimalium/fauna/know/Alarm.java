package net.lannefen.liberanimalium.fauna.know;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.minecraft.util.Mth;

/**
 * The arousal an observer feels about a source: each agitating observation deposits a
 * {@link #spike}, and spikes fold into a decaying {@link #envelope}.
 *
 * <p>Only negative-bend {@link RelationType}s agitate. A spike scales with the observation's
 * intensity, the confidence of the find, the source's {@link #nearness} and the {@link Manner}'s
 * reach and gain, and is cut by how hidden the source is.
 */
public final class Alarm {

    private Alarm() {
    }

    /** {@link #spike(RelationType, float, float, double, float, float, float)} with no shade. */
    public static float spike(RelationType type, float intensity, float find,
                              double distance, float sightRadius, float manner) {
        return spike(type, intensity, find, distance, sightRadius, manner, 0F);
    }

    /**
     * The spike one agitating observation deposits, in {@code [0, 1]} — zero off the negative
     * bends, at no intensity, or at no confidence. {@code shade ∈ [0, 1]} is how hidden the source
     * is; the deposit is scaled by {@code (1 - shade)} before the cap.
     */
    public static float spike(RelationType type, float intensity, float find,
                              double distance, float sightRadius, float manner,
                              float shade) {
        if (!Bend.isNegative(type)) return 0F;
        if (intensity <= 0F) return 0F;
        // The 0.75 power lifts weak finds, so a find of 0.5 is perceived as about 0.59.
        float perceived = (float) Math.pow(Mth.clamp(find, 0F, 1F), 0.75);
        if (perceived <= 0F) return 0F;
        float reach = sightRadius * Manner.reach(manner);
        // The clamp is applied after shading, so a fully hidden source (shade 1) deposits nothing.
        return Mth.clamp(intensity * perceived * nearness(distance, reach)
                * Manner.gainFactor(manner) * (1F - Mth.clamp(shade, 0F, 1F)), 0F, 1F);
    }

    /**
     * The distance falloff — {@code 1 / (1 + (d/r)²)}. Near-full well inside the sight radius,
     * half at the radius, decaying beyond it.
     */
    public static float nearness(double distance, float sightRadius) {
        // The 0.001 floor keeps a zero or negative radius from dividing by zero; such a radius
        // makes nearness almost zero at any real distance.
        double r = Math.max(0.001, sightRadius);
        // Negative distance counts as 0, which gives full nearness. At twice the radius, nearness
        // is 1 / (1 + 4) = 0.2.
        double ratio = Math.max(0D, distance) / r;
        return (float) (1D / (1D + ratio * ratio));
    }

    /**
     * The new fill of an envelope: the previous fill decayed by {@code retentionPerTick} over
     * {@code elapsed} ticks, raised to the fresh spike if that is higher, clamped to {@code [0, 1]}.
     */
    public static float envelope(float previous, float spike, long elapsed, double retentionPerTick) {
        float decayed = previous;
        // Zero or negative elapsed time leaves the fill undecayed. For example, retention 0.99
        // over 100 ticks keeps about 37%.
        if (elapsed > 0L && previous > 0F) {
            decayed = previous * (float) Math.pow(retentionPerTick, elapsed);
        }
        // A spike never adds to the fill; it only raises it to the spike's own height.
        return Mth.clamp(Math.max(decayed, spike), 0F, 1F);
    }
}
