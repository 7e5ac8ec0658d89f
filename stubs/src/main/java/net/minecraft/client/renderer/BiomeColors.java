// Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors: default biome tints (no biome blending headless).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class BiomeColors {
    public static final int DEFAULT_WATER = 0x3F76E4;
    public static final int DEFAULT_GRASS = 0x91BD59;
    public static final int DEFAULT_FOLIAGE = 0x77AB2F;

    private BiomeColors() {}

    /**
     * Fixed colour whatever the position, where Minecraft blends nearby biome tints.
     */
    public static int getAverageWaterColor(BlockGetter level, BlockPos pos) {
        return DEFAULT_WATER;
    }

    public static int getAverageGrassColor(BlockGetter level, BlockPos pos) {
        return DEFAULT_GRASS;
    }

    public static int getAverageFoliageColor(BlockGetter level, BlockPos pos) {
        return DEFAULT_FOLIAGE;
    }
}
