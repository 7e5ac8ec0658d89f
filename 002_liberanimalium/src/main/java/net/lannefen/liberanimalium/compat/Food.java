package net.lannefen.liberanimalium.compat;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.compat.v21.FoodImpl;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/**
 * Datos de alimentos dispares entre ramas: las propiedades del alimento de
 * un ítem y sus dos consultas numéricas.
 */
public final class Food {

    private Food() {}

    /** Propiedades de alimento del ítem, o nulo si no lo es. */
    @Nullable
    public static FoodProperties of(Item item) { return FoodImpl.of(item); }

    /** Nutrición del alimento. */
    public static int nutrition(FoodProperties food) { return FoodImpl.nutrition(food); }

    /** Saturación del alimento. */
    public static float saturation(FoodProperties food) { return FoodImpl.saturation(food); }
}
