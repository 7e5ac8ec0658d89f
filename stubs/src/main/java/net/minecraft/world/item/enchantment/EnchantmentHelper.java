// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: items carry no enchantments here, so values pass through.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /**
     * Minecraft applies the enchantments' effects in each of these three.
     */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float knockback) {
        return knockback;
    }

    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }
}
