package net.lannefen.liberanimalium.progression;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registry of locked-recipe predicates. A locked recipe may only be crafted
 * by a player whose recipe book already contains it.
 */
public final class LockedRecipes {

    private static final List<Predicate<ResourceLocation>> LOCKS = new CopyOnWriteArrayList<>();

    private LockedRecipes() {
    }

    /**
     * Predicates only accumulate; a recipe is locked when any of them matches it.
     */
    public static void lock(Predicate<ResourceLocation> which) {
        LOCKS.add(which);
    }

    /**
     * With no locks registered, nothing is locked.
     */
    public static boolean locked(ResourceLocation recipe) {
        for (Predicate<ResourceLocation> lock : LOCKS) {
            if (lock.test(recipe)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlocked recipes are always craftable; a locked one needs the player's recipe book to
     * contain it already.
     */
    public static boolean mayCraft(ServerPlayer player, ResourceLocation recipe) {
        return !locked(recipe) || player.getRecipeBook().contains(recipe);
    }
}
