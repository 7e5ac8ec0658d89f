/*
 * Describes one melee attack as data decoded and encoded with DataFixerUpper codecs: tick lengths
 * for its phases and cooldown, damage and knockback scaling, reach, arc angle, stamina cost,
 * optional animation and sound names, an optional on-hit effect and an optional charge pool. The
 * nine scalar fields fall back to fixed defaults when absent, while the Optional fields decode to
 * empty. The nested OnHit and Charges records each supply a codec that the outer codec reuses for
 * its on_hit and charges fields.
 */
package net.lannefen.liberanimalium.chassis.component.melee.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The damage and damageMultiplier fields are decoded independently, and nothing here combines
 * them.
 */
public record MeleeAttackDefinition(
        int windupTicks,
        int activeTicks,
        int recoveryTicks,
        int cooldownTicks,
        float damageMultiplier,
        float knockback,
        float reach,
        float hitboxAngleDegrees,
        float staminaCost,
        Optional<String> attackAnimation,
        Optional<String> swingSound,
        Optional<String> hitSound,
        Optional<OnHit> onHit,
        Optional<Float> damage,
        Optional<Charges> charges
) {
    /**
     * The group entries must stay in the record's constructor order, because apply passes the
     * decoded values positionally to MeleeAttackDefinition::new.
     */
    public static final Codec<MeleeAttackDefinition> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.optionalFieldOf("windup_ticks", 8).forGetter(MeleeAttackDefinition::windupTicks),
            Codec.INT.optionalFieldOf("active_ticks", 4).forGetter(MeleeAttackDefinition::activeTicks),
            Codec.INT.optionalFieldOf("recovery_ticks", 10).forGetter(MeleeAttackDefinition::recoveryTicks),
            Codec.INT.optionalFieldOf("cooldown_ticks", 40).forGetter(MeleeAttackDefinition::cooldownTicks),
            Codec.FLOAT.optionalFieldOf("damage_multiplier", 1.0F).forGetter(MeleeAttackDefinition::damageMultiplier),
            Codec.FLOAT.optionalFieldOf("knockback", 0.5F).forGetter(MeleeAttackDefinition::knockback),
            Codec.FLOAT.optionalFieldOf("reach", 2.5F).forGetter(MeleeAttackDefinition::reach),
            Codec.FLOAT.optionalFieldOf("hitbox_angle_degrees", 90.0F).forGetter(MeleeAttackDefinition::hitboxAngleDegrees),
            Codec.FLOAT.optionalFieldOf("stamina_cost", 5.0F).forGetter(MeleeAttackDefinition::staminaCost),
            Codec.STRING.optionalFieldOf("attack_animation").forGetter(MeleeAttackDefinition::attackAnimation),
            Codec.STRING.optionalFieldOf("swing_sound").forGetter(MeleeAttackDefinition::swingSound),
            Codec.STRING.optionalFieldOf("hit_sound").forGetter(MeleeAttackDefinition::hitSound),
            OnHit.CODEC.optionalFieldOf("on_hit").forGetter(MeleeAttackDefinition::onHit),
            Codec.FLOAT.optionalFieldOf("damage").forGetter(MeleeAttackDefinition::damage),
            Charges.CODEC.optionalFieldOf("charges").forGetter(MeleeAttackDefinition::charges)
    ).apply(inst, MeleeAttackDefinition::new));

    public record OnHit(
            ResourceLocation effect,
            int durationTicks,
            int amplifier,
            float chance,
            int stacks
    ) {
        /**
         * The effect and duration_ticks fields are required, so decoding fails without them; the
         * defaults of stacks 1 and amplifier 0 make levelAfter always return 0.
         */
        public static final Codec<OnHit> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                ResourceLocation.CODEC.fieldOf("effect").forGetter(OnHit::effect),
                Codec.INT.fieldOf("duration_ticks").forGetter(OnHit::durationTicks),
                Codec.INT.optionalFieldOf("amplifier", 0).forGetter(OnHit::amplifier),
                Codec.FLOAT.optionalFieldOf("chance", 1.0F).forGetter(OnHit::chance),
                Codec.INT.optionalFieldOf("stacks", 1).forGetter(OnHit::stacks)
        ).apply(inst, OnHit::new));

        // Raises the current level by one per hit, capped at amplifier + stacks - 1.
        public int levelAfter(int currentAmplifier) {
            // A single-stack effect, or a negative current level, yields the base amplifier, so
            // amplifier 0 with current -1 gives 0.
            if (stacks <= 1 || currentAmplifier < 0) return amplifier;
            // With amplifier 0 and stacks 3, current 0 gives min(2, 1) = 1 and current 2 gives
            // min(2, 3) = 2; with amplifier 2, current 0 gives max(2, 1) = 2, so the result never
            // drops below the base.
            return Math.min(amplifier + stacks - 1, Math.max(amplifier, currentAmplifier + 1));
        }
    }

    public record Charges(int count, int rechargeTicks) {
        /**
         * Both fields are required with no defaults, so a charges object missing either one fails
         * to decode.
         */
        public static final Codec<Charges> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.INT.fieldOf("count").forGetter(Charges::count),
                Codec.INT.fieldOf("recharge_ticks").forGetter(Charges::rechargeTicks)
        ).apply(inst, Charges::new));
    }
}
