package net.lannefen.liberanimalium.attack.client;

import net.lannefen.liberanimalium.attack.data.color.PaletteLUT;
import net.minecraft.util.Mth;

/**
 * Pure colour model: temperature → band index into the palette. Lower
 * temperature (cooler) lands on later bands.
 */
public class FireColorModel {
    /**
     * Resolve a temperature to a band index. Reversed linear mapping:
     * {@code temperature = 1.0} → band 0 (hottest);
     * {@code temperature = 0.0} → band {@code bandCount - 1} (coolest).
     */
    public static int bandIndex(float temperature, int bandCount) {
        // Example: temperature 0.3 with 4 bands gives floor(0.7 * 4) = 2. Temperature 0 gives 4,
        // which is clamped to 3, and values outside 0..1 are clamped the same way.
        int idx = Mth.floor((1.0f - temperature) * bandCount);
        return Mth.clamp(idx, 0, bandCount - 1);
    }

    /** Sugar: pick the band by temperature from a palette. */
    public static PaletteLUT.ColorBand sample(PaletteLUT palette, float temperature) {
        return palette.bands().get(bandIndex(temperature, palette.bands().size()));
    }
}
