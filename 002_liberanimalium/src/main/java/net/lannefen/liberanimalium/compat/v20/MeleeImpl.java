/*
 * Adjusts melee damage and knockback with bonuses from EnchantmentHelper and runs a post-attack
 * hook; the bonuses are added only when the target is a LivingEntity.
 */
package net.lannefen.liberanimalium.compat.v20;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Melee-attack hooks: enchantment bonuses to damage and knockback, and post-attack effects.
 */
public final class MeleeImpl {
    private MeleeImpl() {}

    public static float damage(LivingEntity attacker, Entity target, DamageSource source, float amount) {
        // For a living target the bonus is added to the incoming amount, so 4 with a bonus of 1.25
        // gives 5.25; any other target gets the amount back unchanged.
        return target instanceof LivingEntity living
                ? amount + EnchantmentHelper.m_44833_(attacker.m_21205_(), living.m_6336_())
                : amount;
    }

    public static float knockback(LivingEntity attacker, Entity target, DamageSource source, float amount) {
        return target instanceof LivingEntity
                ? amount + EnchantmentHelper.m_44894_(attacker)
                : amount;
    }

    public static void postAttack(LivingEntity attacker, Entity target, DamageSource source) {
        attacker.m_19970_(attacker, target);
    }
}
