// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: only what this project calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

/**
 * These are direct holders; Minecraft registers its map decoration types and hands out
 * registry-bound references instead.
 */
public class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType("red_x", true, -1, false, false));
    public static final Holder<MapDecorationType> TARGET_POINT = Holder.direct(new MapDecorationType("target_point", true, -1, false, false));
}
