// Stand-in for Minecraft's net.minecraft.world.item.DyeItem: only what this project calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

/**
 * Does not dye sheep when used on them, unlike vanilla.
 */
public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor color, Properties properties) {
        super(properties);
        this.dyeColor = color;
        BY_COLOR.put(color, this);
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }

    public static DyeItem byColor(DyeColor color) {
        return BY_COLOR.get(color);
    }
}
