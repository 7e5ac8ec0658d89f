// Stand-in for the host API type net.minecraft.world.item.enchantment.EnchantmentHelper (skeleton; no registry serves it).
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
