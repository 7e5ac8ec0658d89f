// Stand-in for Minecraft's net.minecraft.world.level.block.CrafterBlock: only what this project calls.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public class CrafterBlock extends Block {
    public CrafterBlock(Properties properties) {
        super(properties);
    }

    /** Mixin target; this stand-in has no recipe manager, so no recipe matches. */
    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(Level level, CraftingInput input) {
        return Optional.empty();
    }
}
