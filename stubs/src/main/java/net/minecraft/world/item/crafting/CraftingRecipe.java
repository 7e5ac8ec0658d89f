// Stand-in for the host API type net.minecraft.world.item.crafting.CraftingRecipe (skeleton; no registry serves it).
package net.minecraft.world.item.crafting;

public class CraftingRecipe {
}
