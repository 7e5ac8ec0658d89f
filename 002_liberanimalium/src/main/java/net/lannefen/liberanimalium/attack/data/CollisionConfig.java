package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The single, shared collision definition for an attack. Unlike emitters ({@link ProjectileEmitter}
 * spawns effect particles), this holds <em>only the injury</em> — damage, fire, and pierce.
 * One per {@link AttackDefinition}.
 */
public record CollisionConfig(float damage, int fireSeconds, int pierce) {
    /**
     * Every field is optional, so "{}" decodes to 2 damage, 0 fire seconds and 0 pierce. No range
     * is checked, so negative values pass through unchanged.
     */
    public static final Codec<CollisionConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.optionalFieldOf("damage", 2.0f).forGetter(CollisionConfig::damage),
            Codec.INT.optionalFieldOf("fire_seconds", 0).forGetter(CollisionConfig::fireSeconds),
            Codec.INT.optionalFieldOf("pierce", 0).forGetter(CollisionConfig::pierce))
            .apply(i, CollisionConfig::new));
}
