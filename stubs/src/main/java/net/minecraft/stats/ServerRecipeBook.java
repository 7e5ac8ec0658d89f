// Stand-in for Minecraft's net.minecraft.stats.ServerRecipeBook: the recipes a player has unlocked.
package net.minecraft.stats;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class ServerRecipeBook {
    private final Set<ResourceLocation> known = new LinkedHashSet<>();

    public ServerRecipeBook() {}

    public boolean contains(ResourceLocation recipeId) { return known.contains(recipeId); }

    public void add(ResourceLocation recipeId) { known.add(recipeId); }

    public void remove(ResourceLocation recipeId) { known.remove(recipeId); }
}
