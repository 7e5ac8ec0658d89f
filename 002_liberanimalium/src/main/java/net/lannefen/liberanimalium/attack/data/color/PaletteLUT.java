package net.lannefen.liberanimalium.attack.data.color;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A reusable colour palette: a sequence of {@link ColorBand}s.
 * Each band is an RGB colour (integer channels) plus an alpha.
 */
public record PaletteLUT(List<ColorBand> bands) {

    /**
     * The palette is stored as a bare list of bands, not as an object with a "bands" key. An empty
     * list gives a palette with no bands.
     */
    public static final Codec<PaletteLUT> CODEC =
            ColorBand.CODEC.listOf().xmap(PaletteLUT::new, PaletteLUT::bands);

    /** One stop in the palette: an RGB colour (integer channels) at a given alpha. */
    public record ColorBand(List<Integer> color, float alpha) {
        /**
         * The length of the color list is not checked here. A missing alpha defaults to 1.0.
         */
        public static final Codec<ColorBand> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.listOf().fieldOf("color").forGetter(ColorBand::color),
                Codec.FLOAT.optionalFieldOf("alpha", 1.0f).forGetter(ColorBand::alpha)
        ).apply(i, ColorBand::new));
    }
}
