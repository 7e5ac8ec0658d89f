// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: only what this project calls.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static final int LEATHER_COLOR = -6265536;

    public static int getOrDefault(ItemStack stack, int fallback) {
        DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
        return dyed != null ? 0xFF000000 | dyed.rgb() : fallback;
    }

    public DyedItemColor withTooltip(boolean show) {
        return new DyedItemColor(rgb, show);
    }
}
