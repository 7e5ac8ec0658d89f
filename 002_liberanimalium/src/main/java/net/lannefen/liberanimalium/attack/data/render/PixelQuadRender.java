package net.lannefen.liberanimalium.attack.data.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannefen.liberanimalium.attack.data.color.PaletteLUT;

/**
 * A camera-facing pixel quad. {@code size} is {@code [start, end]}, walked by the {@code size}
 * curve; {@code snap} quantizes the result to a grid ({@code 0} = smooth); {@code palette}
 * optionally remaps colors. Size/alpha over life ride the shared {@link CurveSet}.
 */
public record PixelQuadRender(
        String blend,
        List<Float> size,
        Optional<PaletteLUT> palette,
        boolean spin,
        int snap,
        CurveSet curves,
        boolean emissive,
        float shaderAlpha
) implements RenderConfig {

    /** Convenience: a quad with full shader alpha. */
    public PixelQuadRender(String blend, List<Float> size, Optional<PaletteLUT> palette, boolean spin,
                           int snap, CurveSet curves, boolean emissive) {
        // Each shorter constructor fills one more trailing field (curves NONE, emissive true,
        // shader_alpha 1.0), the same values the codec uses for absent fields; spin and snap must
        // always be given.
        this(blend, size, palette, spin, snap, curves, emissive, 1.0F);
    }

    /** Convenience: a self-lit quad with full shader alpha. */
    public PixelQuadRender(String blend, List<Float> size, Optional<PaletteLUT> palette, boolean spin,
                           int snap, CurveSet curves) {
        this(blend, size, palette, spin, snap, curves, true);
    }

    /** Convenience: a no-curve quad. */
    public PixelQuadRender(String blend, List<Float> size, Optional<PaletteLUT> palette, boolean spin, int snap) {
        this(blend, size, palette, spin, snap, CurveSet.NONE);
    }

    /**
     * Spin defaults to true here, unlike BillboardRender, and blend defaults to "additive".
     */
    public static final Codec<PixelQuadRender> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("blend", "additive").forGetter(PixelQuadRender::blend),
            Codec.FLOAT.listOf().optionalFieldOf("size", List.of(0.25F, 0.0F)).forGetter(PixelQuadRender::size),
            PaletteLUT.CODEC.optionalFieldOf("palette").forGetter(PixelQuadRender::palette),
            Codec.BOOL.optionalFieldOf("spin", true).forGetter(PixelQuadRender::spin),
            Codec.INT.optionalFieldOf("snap", 0).forGetter(PixelQuadRender::snap),
            CurveSet.CODEC.optionalFieldOf("curves", CurveSet.NONE).forGetter(PixelQuadRender::curves),
            Codec.BOOL.optionalFieldOf("emissive", true).forGetter(PixelQuadRender::emissive),
            Codec.FLOAT.optionalFieldOf("shader_alpha", 1.0F).forGetter(PixelQuadRender::shaderAlpha)
    ).apply(i, (blend, size, palette, spin, snap, curves, emissive, shaderAlpha) ->
            new PixelQuadRender(blend, size, palette, spin, snap, curves, emissive, shaderAlpha)));

    /** The size quantized to this render's {@code snap} grid. */
    public float snapSize(float size) {
        return snapSize(this.snap, size);
    }

    public static float snapSize(int snap, float size) {
        // A snap of zero or less leaves the size untouched.
        if (snap <= 0) return size;
        float step = 1.0F / snap;
        // Rounds to the nearest 1/snap and never returns less than one step: snap 8 turns 0.3 into
        // 0.25 and 0.01 into 0.125 rather than 0.
        return Math.max(step, Math.round(size / step) * step);
    }

    @Override
    public String type() {
        return "pixel_quad";
    }
}
