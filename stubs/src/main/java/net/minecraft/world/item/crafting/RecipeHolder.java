// Stand-in for the host API type net.minecraft.world.item.crafting.RecipeHolder (skeleton; no registry serves it).
package net.minecraft.world.item.crafting;

public class RecipeHolder {
}
