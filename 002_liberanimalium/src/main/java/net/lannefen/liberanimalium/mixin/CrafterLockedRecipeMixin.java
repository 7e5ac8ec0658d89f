/*
 * Stops the crafter block from crafting locked recipes: after CrafterBlock.getPotentialResults
 * matches a recipe, the result is replaced with empty when LockedRecipes reports its id as locked.
 */
package net.lannefen.liberanimalium.mixin;

import java.util.Optional;

import net.lannefen.liberanimalium.progression.LockedRecipes;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrafterBlock.class)
public abstract class CrafterLockedRecipeMixin {

    /**
     * The handler is static because getPotentialResults is static. It runs at RETURN so it can
     * inspect the recipe the vanilla lookup already chose.
     */
    @Inject(method = "getPotentialResults", at = @At("RETURN"), cancellable = true)
    private static void liberanimalium$noLockedRecipe(Level level, CraftingInput input, CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        Optional<RecipeHolder<CraftingRecipe>> found = cir.getReturnValue();
        // An empty result passes through unchanged, and an unlocked match is kept.
        if (found.isPresent() && LockedRecipes.locked(found.get().id())) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
