/*
 * Applies enchantment effects from the attacker's weapon to melee damage, knockback and after-hit
 * effects, but only when the attacker is in a server level.
 */
package net.lannefen.liberanimalium.compat.v21;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class MeleeImpl {

    private MeleeImpl() {}

    /**
     * The enchantment helpers need a ServerLevel, so on the client the amount is returned
     * unchanged.
     */
    public static float damage(LivingEntity attacker, Entity target, DamageSource source, float amount) {
        return attacker.level() instanceof ServerLevel level ? EnchantmentHelper.modifyDamage(level, attacker.getWeaponItem(), target, source, amount) : amount;
    }

    /**
     * Same rule as damage: on the client the knockback amount comes back as given.
     */
    public static float knockback(LivingEntity attacker, Entity target, DamageSource source, float amount) {
        return attacker.level() instanceof ServerLevel level ? EnchantmentHelper.modifyKnockback(level, attacker.getWeaponItem(), target, source, amount) : amount;
    }

    /**
     * Runs the enchantments' post-attack effects on the target. Outside a server level nothing
     * happens.
     */
    public static void postAttack(LivingEntity attacker, Entity target, DamageSource source) {
        if (attacker.level() instanceof ServerLevel level) {
            EnchantmentHelper.doPostAttackEffects(level, target, source);
        }
    }
}
