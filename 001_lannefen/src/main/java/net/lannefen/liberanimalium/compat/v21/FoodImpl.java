package net.lannefen.liberanimalium.compat.v21;

import javax.annotation.Nullable;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/**
 * Food properties read from the item's food component. Call sites go through these queries so
 * the version-specific spelling doesn't leak.
 */
public final class FoodImpl {
    private FoodImpl() {}

    /** The item's {@link FoodProperties}, or null when it isn't edible. */
    @Nullable
    public static FoodProperties of(Item item) {
        return item.getFoodProperties(item.getDefaultInstance(), null);
    }

    public static int nutrition(FoodProperties food) {
        return food.nutrition();
    }

    /** Saturation as a flat amount; the component already stores it so. */
    public static float saturation(FoodProperties food) {
        return food.saturation();
    }
}
