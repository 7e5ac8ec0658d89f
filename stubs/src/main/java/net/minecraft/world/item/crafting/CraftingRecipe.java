// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface CraftingRecipe {
    boolean matches(CraftingInput input, Level level);

    ItemStack assemble(CraftingInput input, HolderLookup.Provider registries);

    ItemStack getResultItem(HolderLookup.Provider registries);
}
