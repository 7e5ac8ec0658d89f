// Stand-in for the host API type net.minecraft.world.item.ItemStack (skeleton; no registry serves it).
package net.minecraft.world.item;

public class ItemStack {
}
