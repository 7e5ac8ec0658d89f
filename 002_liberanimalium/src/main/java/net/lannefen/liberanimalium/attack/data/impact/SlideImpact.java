package net.lannefen.liberanimalium.attack.data.impact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;

/**
 * Impact model where the projectile bounces off surfaces, slides along them, and fades out.
 *
 * <p>{@code bounciness} is the restitution, {@code friction} the damping per bounce, {@code maxBounces} the bounce
 * cap. {@code lifetimeTicks} bounds the flight; {@code fadeRate} is the per-tick fade.
 */
public record SlideImpact(
        float bounciness,
        float friction,
        int maxBounces,
        int lifetimeTicks,
        float fadeRate,
        boolean setsFire
) implements ImpactConfig {

    @Override public String type() { return "slide"; }

    /**
     * At the default fade_rate of 0.025 per tick, the fade sums to 1.0 after 40 ticks, within the
     * 60-tick default lifetime. None of these values is range-checked.
     */
    public static final Codec<SlideImpact> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("bounciness", 0.35f).forGetter(SlideImpact::bounciness),
            Codec.FLOAT.optionalFieldOf("friction", 0.88f).forGetter(SlideImpact::friction),
            Codec.INT.optionalFieldOf("max_bounces", 3).forGetter(SlideImpact::maxBounces),
            Codec.INT.optionalFieldOf("lifetime_ticks", 60).forGetter(SlideImpact::lifetimeTicks),
            Codec.FLOAT.optionalFieldOf("fade_rate", 0.025f).forGetter(SlideImpact::fadeRate),
            Codec.BOOL.optionalFieldOf("sets_fire", false).forGetter(SlideImpact::setsFire)
    ).apply(instance, SlideImpact::new));
}
