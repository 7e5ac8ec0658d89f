// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() { return baseTemperature; }

    public boolean hasPrecipitation() { return hasPrecipitation; }

    /** Temperature at a height: it cools above sea level as the real one does. */
    public float getTemperature(BlockPos pos) {
        float t = baseTemperature;
        // Cools 0.05 per 40 blocks above y 80, so at y 120 a base of 0.8 gives 0.75. Minecraft
        // also adds a position-based noise term here, which this stub leaves out.
        if (pos.getY() > 80) t -= (pos.getY() - 80) * 0.05F / 40.0F;
        return t;
    }

    public boolean coldEnoughToSnow(BlockPos pos) { return getTemperature(pos) < 0.15F; }

    public boolean warmEnoughToRain(BlockPos pos) { return !coldEnoughToSnow(pos); }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
