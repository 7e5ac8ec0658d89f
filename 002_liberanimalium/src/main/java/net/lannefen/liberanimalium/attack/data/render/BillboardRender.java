package net.lannefen.liberanimalium.attack.data.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Camera-facing textured quad. With {@code frames > 1} the texture is the base of numbered frame
 * sprites ({@code <texture>_<n>}); {@code curves} drive size/alpha across the particle's life.
 *
 * <p>{@code emissive} + {@code emissiveUntil} make the quad self-lit for its first
 * {@code emissiveUntil} fraction of life (see {@link #litAt}).
 */
public record BillboardRender(
        ResourceLocation texture,
        int frames,
        int frameTicks,
        String blend,
        List<Float> size,
        boolean spin,
        CurveSet curves,
        boolean flat,
        boolean emissive,
        float emissiveUntil,
        float shaderAlpha
) implements RenderConfig {

    /** Convenience: a single-frame, alpha-blended quad with default size and no curves. */
    public BillboardRender(ResourceLocation texture) {
        // Chains through the seven-argument constructor, so it also gets flat false, emissive
        // true, emissive_until 1.0 and shader_alpha 1.0, the same values the codec fills in for
        // absent fields.
        this(texture, 1, 0, "alpha", List.of(0.5F, 0.0F), false, CurveSet.NONE);
    }

    /** Convenience: a non-flat, self-lit quad. */
    public BillboardRender(ResourceLocation texture, int frames, int frameTicks, String blend,
                           List<Float> size, boolean spin, CurveSet curves) {
        this(texture, frames, frameTicks, blend, size, spin, curves, false, true, 1.0F, 1.0F);
    }

    public static final Codec<BillboardRender> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("texture").forGetter(BillboardRender::texture),
            Codec.INT.optionalFieldOf("frames", 1).forGetter(BillboardRender::frames),
            Codec.INT.optionalFieldOf("frame_ticks", 0).forGetter(BillboardRender::frameTicks),
            Codec.STRING.optionalFieldOf("blend", "alpha").forGetter(BillboardRender::blend),
            Codec.FLOAT.listOf().optionalFieldOf("size", List.of(0.5F, 0.0F)).forGetter(BillboardRender::size),
            Codec.BOOL.optionalFieldOf("spin", false).forGetter(BillboardRender::spin),
            CurveSet.CODEC.optionalFieldOf("curves", CurveSet.NONE).forGetter(BillboardRender::curves),
            Codec.BOOL.optionalFieldOf("flat", false).forGetter(BillboardRender::flat),
            Codec.BOOL.optionalFieldOf("emissive", true).forGetter(BillboardRender::emissive),
            Codec.FLOAT.optionalFieldOf("emissive_until", 1.0F).forGetter(BillboardRender::emissiveUntil),
            Codec.FLOAT.optionalFieldOf("shader_alpha", 1.0F).forGetter(BillboardRender::shaderAlpha)
    ).apply(i, (texture, frames, frameTicks, blend, size, spin, curves, flat, emissive, emissiveUntil,
                shaderAlpha) -> new BillboardRender(texture, frames, frameTicks, blend, size, spin,
            curves, flat, emissive, emissiveUntil, shaderAlpha)));

    /** Whether this quad is self-lit at a {@code lifeFraction}: emissive and not yet past {@code emissiveUntil}. */
    public boolean litAt(float lifeFraction) {
        // Uses <=, so with the default emissive_until of 1.0 the quad stays lit for its whole
        // life, including at fraction 1.0.
        return this.emissive && lifeFraction <= this.emissiveUntil;
    }

    /** The frame texture id for frame index {@code f}: {@code <texture>_<f>} when animated, else the plain texture. */
    public ResourceLocation frame(int f) {
        // With one frame (or zero or negative frames) f is ignored and the base texture is
        // returned unchanged.
        if (this.frames <= 1) return this.texture;
        // Frames are numbered from 0, matching frameAt; "fx/spark" at frame 2 becomes "fx/spark_2"
        // in the same namespace.
        return ResourceLocation.fromNamespaceAndPath(this.texture.getNamespace(),
                this.texture.getPath() + "_" + f);
    }

    /** The PNG path for a frame under {@code textures/particle/}. */
    public ResourceLocation frameFile(int f) {
        // Example: "fx/spark" at frame 2 maps to "textures/particle/fx/spark_2.png".
        ResourceLocation id = frame(f);
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "textures/particle/" + id.getPath() + ".png");
    }

    /** The frame to show at a particle's {@code age}/{@code life}: stepped every {@code frameTicks} when set, else spread across the life. */
    public int frameAt(int age, int life) {
        if (this.frames <= 1) return 0;
        // Fixed-rate stepping loops: frame_ticks 3, frames 4, age 10 gives (10 / 3) % 4 = 3.
        if (this.frameTicks > 0) return (age / this.frameTicks) % this.frames;
        // The life fraction is clamped to [0,1], and a life of zero or less shows frame 0 instead
        // of dividing by zero.
        float frac = life <= 0 ? 0.0F : Math.min(1.0F, Math.max(0.0F, (float) age / life));
        // At age == life the fraction is 1.0, which would index one past the end, so the min holds
        // the last frame. Frames 4, life 20, age 10 gives frame 2.
        return Math.min(this.frames - 1, (int) (frac * this.frames));
    }

    @Override
    public String type() {
        return "billboard";
    }
}
