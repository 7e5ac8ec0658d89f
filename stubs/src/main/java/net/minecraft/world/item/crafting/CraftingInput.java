// Stand-in for the host API type net.minecraft.world.item.crafting.CraftingInput (skeleton; no registry serves it).
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
