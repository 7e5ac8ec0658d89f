// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Sources register here before flowing forms; Minecraft registers each flowing fluid before its
 * source.
 */
public class Fluids {
    public static final Fluid EMPTY = register(new Fluid("empty", null, false));
    public static final Fluid WATER = register(new Fluid("water", "water", true));
    public static final Fluid FLOWING_WATER = register(new Fluid("flowing_water", "water", false));
    public static final Fluid LAVA = register(new Fluid("lava", "lava", true));
    public static final Fluid FLOWING_LAVA = register(new Fluid("flowing_lava", "lava", false));

    private static Fluid register(Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(fluid.name()), fluid);
    }
}
