package net.lannefen.liberanimalium.attack.data.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A model render. {@code geo} is the model, {@code texture} the base of the frame textures
 * {@code texture + frame + ".png"}; each frame is held for {@code frameTicks} ticks.
 */
public record ModelRender(
        ResourceLocation geo,
        ResourceLocation texture,
        int frames,
        int frameTicks,
        List<Float> size,
        String blend,
        float rollSpeed
) implements RenderConfig {

    /**
     * BLEND_EMISSIVE is the codec default for blend.
     */
    public static final String BLEND_EMISSIVE = "emissive";
    public static final String BLEND_ADDITIVE = "additive";
    public static final String BLEND_CUTOUT = "cutout";
    public static final String BLEND_GLOW = "glow";

    public static final Codec<ModelRender> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("geo").forGetter(ModelRender::geo),
            ResourceLocation.CODEC.fieldOf("texture").forGetter(ModelRender::texture),
            Codec.INT.optionalFieldOf("frames", 1).forGetter(ModelRender::frames),
            Codec.INT.optionalFieldOf("frame_ticks", 2).forGetter(ModelRender::frameTicks),
            Codec.FLOAT.listOf().optionalFieldOf("size", List.of(1.0F, 1.0F)).forGetter(ModelRender::size),
            Codec.STRING.optionalFieldOf("blend", BLEND_EMISSIVE).forGetter(ModelRender::blend),
            Codec.FLOAT.optionalFieldOf("roll_speed", 0.0F).forGetter(ModelRender::rollSpeed)
    ).apply(i, ModelRender::new));

    /** The frame to show at this particle's age, looping over the frames. */
    public int frameAt(int age) {
        // Zero or negative frames or frame_ticks are treated as 1, so the division and modulus
        // never see zero.
        int frames = Math.max(1, this.frames);
        int hold = Math.max(1, this.frameTicks);
        // Example: frame_ticks 2, frames 4, age 9 gives (9 / 2) % 4 = 0, which loops back to the
        // first frame.
        return (age / hold) % frames;
    }

    /** The texture id for a frame: {@code <texture><frame>.png}. */
    public ResourceLocation frameTexture(int frame) {
        // There is no separator and ".png" is part of the id: "fx/bolt" at frame 3 becomes
        // "fx/bolt3.png", unlike BillboardRender's "_3".
        return ResourceLocation.fromNamespaceAndPath(this.texture.getNamespace(),
                this.texture.getPath() + frame + ".png");
    }

    @Override
    public String type() {
        return "model";
    }
}
