package net.lannefen.liberanimalium.compat.v20;

import javax.annotation.Nullable;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/**
 * Food properties access. Call sites go through these queries so the version-specific
 * spelling doesn't leak.
 */
public final class FoodImpl {
    private FoodImpl() {}

    /** The item's {@link FoodProperties}, or null when it isn't edible. */
    @Nullable
    public static FoodProperties of(Item item) {
        return item.m_41473_();
    }

    public static int nutrition(FoodProperties food) {
        return food.m_38744_();
    }

    /** Saturation as a flat amount: nutrition times the saturation modifier times two. */
    public static float saturation(FoodProperties food) {
        // Worked example: nutrition 6 with modifier 0.6 gives 6 × 0.6 × 2 = 7.2. Callers must
        // null-check of() first.
        return food.m_38744_() * food.m_38745_() * 2.0F;
    }
}
