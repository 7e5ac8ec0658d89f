package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannefen.liberanimalium.attack.data.delivery.DeliveryConfig;

/**
 * A data-driven attack.
 * <p>
 * An <strong>index</strong> only: it names the primitives an attack is assembled from — a
 * {@link #delivery()} blueprint, injury {@link #collision()}, its {@link #emitters},
 * its {@link #impact} reactions, a {@link #muzzle()} attach point, an optional emitted light
 * and an optional reach.
 */
public record AttackDefinition(
        DeliveryConfig delivery,
        CollisionConfig collision,
        List<EmitterConfig> emitters,
        List<ImpactConfig> impact,
        MuzzleConfig muzzle,
        Optional<LightConfig> light,
        Optional<Float> reach) {
    /**
     * Only "delivery" is required. A missing collision means 2 damage, no fire and no pierce, the
     * same values CollisionConfig's own field defaults give. Missing lists decode as empty, and
     * missing light or reach stays empty.
     */
    public static final Codec<AttackDefinition> CODEC = RecordCodecBuilder.create(i -> i.group(
            DeliveryConfig.CODEC.fieldOf("delivery").forGetter(AttackDefinition::delivery),
            CollisionConfig.CODEC.optionalFieldOf("collision", new CollisionConfig(2.0f, 0, 0))
                    .forGetter(AttackDefinition::collision),
            EmitterConfig.CODEC.listOf().optionalFieldOf("emitters", java.util.List.of())
                    .forGetter(AttackDefinition::emitters),
            ImpactConfig.CODEC.listOf().optionalFieldOf("impact", java.util.List.of())
                    .forGetter(AttackDefinition::impact),
            MuzzleConfig.CODEC.optionalFieldOf("muzzle", MuzzleConfig.DEFAULT)
                    .forGetter(AttackDefinition::muzzle),
            LightConfig.CODEC.optionalFieldOf("light").forGetter(AttackDefinition::light),
            Codec.FLOAT.optionalFieldOf("reach").forGetter(AttackDefinition::reach))
            .apply(i, AttackDefinition::new));

    /** Convenience: no reach. */
    public AttackDefinition(DeliveryConfig delivery, CollisionConfig collision, List<EmitterConfig> emitters,
                            List<ImpactConfig> impact, MuzzleConfig muzzle, Optional<LightConfig> light) {
        // Leaves reach empty, as the codec does when "reach" is absent.
        this(delivery, collision, emitters, impact, muzzle, light, java.util.Optional.empty());
    }

    /** Convenience: default muzzle, no emitted light and no reach. */
    public AttackDefinition(DeliveryConfig delivery, CollisionConfig collision, List<EmitterConfig> emitters,
                            List<ImpactConfig> impact) {
        // Gives the same muzzle, light and reach the codec picks when those fields are omitted.
        this(delivery, collision, emitters, impact, MuzzleConfig.DEFAULT, java.util.Optional.empty(), java.util.Optional.empty());
    }
}
