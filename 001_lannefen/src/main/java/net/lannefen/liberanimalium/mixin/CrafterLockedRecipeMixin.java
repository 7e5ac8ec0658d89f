/*
 * Runs after the crafter block's recipe lookup and checks the matched recipe's id against
 * LockedRecipes. An empty lookup and an unlocked match both pass through unchanged.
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

/**
 * Keeps the crafter from producing locked recipes: the found result is replaced by none, and the
 * inputs are left as they are.
 */
@Mixin(CrafterBlock.class)
public abstract class CrafterLockedRecipeMixin {

    /**
     * The target method is static, so the handler is static too. Injecting at RETURN with
     * cancellable lets the handler swap the Optional after vanilla has matched the grid.
     */
    @Inject(method = "getPotentialResults", at = @At("RETURN"), cancellable = true)
    private static void liberanimalium$noLockedRecipe(Level level, CraftingInput input,
                                                      CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        Optional<RecipeHolder<CraftingRecipe>> found = cir.getReturnValue();
        // Only a present match is checked, and the check goes by the holder's id. A grid that
        // matches a locked recipe yields an empty result, as if no recipe had matched.
        if (found.isPresent() && LockedRecipes.locked(found.get().id())) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
