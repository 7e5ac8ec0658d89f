/*
 * Holds the tunable numbers and optional asset names for one melee attack, and maps each field to
 * a snake_case key so definitions can be decoded from and encoded to serialized data through
 * Mojang's codec library. The outer codec hands the on_hit object to the nested OnHit codec. Every
 * key of the outer object is optional: numeric keys fall back to fixed defaults, while the string,
 * effect and damage keys become empty Optionals when absent.
 */
package net.lannefen.liberanimalium.chassis.component.melee.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Data shape of a melee attack move: a record + {@link RecordCodecBuilder}
 * codec. Timing is split into windup, active and recovery ticks; the reach
 * and {@code hitbox_angle_degrees} describe the hit area.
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
        Optional<Float> damage) {
        /**
         * The fields in the group must stay in the same order as the record's components, because
         * apply passes the decoded values by position to the canonical constructor. For example,
         * an object holding only reach 3.0 decodes to windup 8, active 4, recovery 10, cooldown
         * 40, damage multiplier 1.0, knockback 0.5, reach 3.0, angle 90, stamina cost 5.0, with
         * every Optional empty. When encoding, empty Optionals are left out of the output.
         */
        public static final Codec<MeleeAttackDefinition> CODEC = RecordCodecBuilder.create(inst -> inst
                        .group(Codec.INT.optionalFieldOf("windup_ticks", 8).forGetter(MeleeAttackDefinition::windupTicks),
                                        Codec.INT.optionalFieldOf("active_ticks", 4)
                                                        .forGetter(MeleeAttackDefinition::activeTicks),
                                        Codec.INT.optionalFieldOf("recovery_ticks", 10)
                                                        .forGetter(MeleeAttackDefinition::recoveryTicks),
                                        Codec.INT.optionalFieldOf("cooldown_ticks", 40)
                                                        .forGetter(MeleeAttackDefinition::cooldownTicks),
                                        Codec.FLOAT.optionalFieldOf("damage_multiplier", 1.0f)
                                                        .forGetter(MeleeAttackDefinition::damageMultiplier),
                                        Codec.FLOAT.optionalFieldOf("knockback", 0.5f)
                                                        .forGetter(MeleeAttackDefinition::knockback),
                                        Codec.FLOAT.optionalFieldOf("reach", 2.5f)
                                                        .forGetter(MeleeAttackDefinition::reach),
                                        Codec.FLOAT.optionalFieldOf("hitbox_angle_degrees", 90.0f)
                                                        .forGetter(MeleeAttackDefinition::hitboxAngleDegrees),
                                        Codec.FLOAT.optionalFieldOf("stamina_cost", 5.0f)
                                                        .forGetter(MeleeAttackDefinition::staminaCost),
                                        Codec.STRING.optionalFieldOf("attack_animation")
                                                        .forGetter(MeleeAttackDefinition::attackAnimation),
                                        Codec.STRING.optionalFieldOf("swing_sound")
                                                        .forGetter(MeleeAttackDefinition::swingSound),
                                        Codec.STRING.optionalFieldOf("hit_sound")
                                                        .forGetter(MeleeAttackDefinition::hitSound),
                                        OnHit.CODEC.optionalFieldOf("on_hit")
                                                        .forGetter(MeleeAttackDefinition::onHit),
                                        Codec.FLOAT.optionalFieldOf("damage")
                                                        .forGetter(MeleeAttackDefinition::damage))
                        .apply(inst, MeleeAttackDefinition::new));

        /**
         * Effect applied on hit, with a duration, amplifier and chance.
         */
        public record OnHit(ResourceLocation effect, int durationTicks, int amplifier, float chance) {
                /**
                 * Unlike the outer codec, effect and duration_ticks use fieldOf, so an object
                 * missing either one fails to decode. Only amplifier and chance have defaults: an
                 * object giving just an effect id and a duration of 60 decodes to amplifier 0 and
                 * chance 1.0.
                 */
                public static final Codec<OnHit> CODEC = RecordCodecBuilder.create(inst -> inst
                                .group(ResourceLocation.CODEC.fieldOf("effect").forGetter(OnHit::effect),
                                                Codec.INT.fieldOf("duration_ticks").forGetter(OnHit::durationTicks),
                                                Codec.INT.optionalFieldOf("amplifier", 0)
                                                                .forGetter(OnHit::amplifier),
                                                Codec.FLOAT.optionalFieldOf("chance", 1.0f)
                                                                .forGetter(OnHit::chance))
                                .apply(inst, OnHit::new));
        }
}
