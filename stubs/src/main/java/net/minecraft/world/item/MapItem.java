// Stand-in for Minecraft's net.minecraft.world.item.MapItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    /** A filled map centred on the grid cell containing (x, z); the map data is kept in the stack's custom data. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        int size = 128 * (1 << scale);
        int cx = Math.floorDiv(x + 64, size) * size + size / 2 - 64;
        int cz = Math.floorDiv(z + 64, size) * size + size / 2 - 64;
        CompoundTag map = new CompoundTag();
        map.putInt("xCenter", cx);
        map.putInt("zCenter", cz);
        map.putByte("scale", scale);
        map.putBoolean("trackingPosition", trackingPosition);
        map.putBoolean("unlimitedTracking", unlimitedTracking);
        net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack,
                tag -> tag.put("map", map));
        return stack;
    }

    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
    }
}
