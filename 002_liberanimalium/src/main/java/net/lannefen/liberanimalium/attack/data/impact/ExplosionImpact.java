package net.lannefen.liberanimalium.attack.data.impact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;

/**
 * Power-only explosion impact model. {@code minPower} is the power at no charge; {@code maxPower} is the
 * charge-interpolated peak. Power is resolved via {@link #power(float, float)}.
 */
public record ExplosionImpact(
        float minPower,
        float maxPower,
        boolean breaksBlocks,
        boolean setsFire,
        float speedGain,
        Optional<Airburst> airburst
) implements ImpactConfig {

    /**
     * Air-burst detonation at a standoff distance between {@code minDistance} and {@code maxDistance}, chosen by
     * charge. Presence of the block enables the behaviour; absent, contact.
     */
    public record Airburst(float minDistance, float maxDistance) {
        public static final Codec<Airburst> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("min_distance").forGetter(Airburst::minDistance),
                Codec.FLOAT.fieldOf("max_distance").forGetter(Airburst::maxDistance)
        ).apply(i, Airburst::new));

        /** Standoff distance for this charge (clamped to [0,1]): 0 charge→minDistance, 1→maxDistance. */
        public float distance(float charge) {
            // For example, with min 2 and max 6, a charge of 0.5 gives 4. A charge of 1.5 clamps
            // to 1 and gives 6.
            return minDistance + (maxDistance - minDistance) * Math.max(0f, Math.min(1f, charge));
        }
    }

    /** Convenience: air-burst disabled (contact-fuzed). */
    public ExplosionImpact(float minPower, float maxPower, boolean breaksBlocks, boolean setsFire) {
        // A speedGain of 0 makes power depend on charge alone.
        this(minPower, maxPower, breaksBlocks, setsFire, 0.0f);
    }

    /** Convenience: air-burst disabled, with a speedGain. */
    public ExplosionImpact(float minPower, float maxPower, boolean breaksBlocks, boolean setsFire, float speedGain) {
        this(minPower, maxPower, breaksBlocks, setsFire, speedGain, Optional.empty());
    }

    /**
     * Resolve detonation power from charge AND release speed ratio. Charge interpolates minPower→maxPower;
     * speed above 1 is a flat multiplier: {@code power *= (1 + speedGain · (speedRatio − 1))}. Zero speedGain or
     * speedRatio ≤ 1 reduces to pure charge interpolation.
     */
    public float power(float charge, float speedRatio) {
        // Charge is not clamped here, unlike in Airburst.distance. With min 2 and max 6, a charge
        // of 0.5 gives 4 and a charge of 1.5 gives 8.
        float charged = minPower + (maxPower - minPower) * charge;
        // A speed ratio below 1 never lowers the power. For example, speedGain 0.5 and speedRatio
        // 3 double a charged power of 4 to 8.
        return charged * (1.0f + speedGain * Math.max(0.0f, speedRatio - 1.0f));
    }

    /** Share of the power range reached by {@code power}, not below 0; 1 if the range is empty. */
    public float share(float power) {
        // This inverts the charge interpolation with no upper clamp. With min 2 and max 6, a power
        // of 8 gives a share of 1.5. An empty or inverted range returns 1 instead of dividing by
        // zero.
        return maxPower > minPower ? Math.max(0.0f, (power - minPower) / (maxPower - minPower)) : 1.0f;
    }

    @Override public String type() { return "explosion"; }

    /**
     * Both powers default to 0, so an empty object yields power 0. A missing airburst gives
     * Optional.empty, which means contact detonation.
     */
    public static final Codec<ExplosionImpact> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("min_power", 0.0f).forGetter(ExplosionImpact::minPower),
            Codec.FLOAT.optionalFieldOf("max_power", 0.0f).forGetter(ExplosionImpact::maxPower),
            Codec.BOOL.optionalFieldOf("breaks_blocks", false).forGetter(ExplosionImpact::breaksBlocks),
            Codec.BOOL.optionalFieldOf("sets_fire", false).forGetter(ExplosionImpact::setsFire),
            Codec.FLOAT.optionalFieldOf("speed_gain", 0.0f).forGetter(ExplosionImpact::speedGain),
            Airburst.CODEC.optionalFieldOf("airburst").forGetter(ExplosionImpact::airburst)
    ).apply(instance, ExplosionImpact::new));
}
