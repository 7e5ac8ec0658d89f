package net.lannefen.liberanimalium.attack.data.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/**
 * Visual config, chosen by its {@code type} key: {@code billboard}, {@code cube}, {@code beam},
 * {@code pixel_quad} or {@code model}.
 */
public sealed interface RenderConfig
        permits BillboardRender, CubeRender, BeamRender, PixelQuadRender, ModelRender {

    /**
     * Dispatch on {@code type}. Record codecs are unwrapped to their map codec so their fields sit
     * beside {@code type}; any other codec is nested under {@code value}.
     */
    Codec<RenderConfig> CODEC = Codec.STRING.dispatch("type", RenderConfig::type, key -> {
        Codec<? extends RenderConfig> sub = switch (key) {
            case "billboard" -> BillboardRender.CODEC;
            case "cube" -> CubeRender.CODEC;
            case "beam" -> BeamRender.CODEC;
            case "pixel_quad" -> PixelQuadRender.CODEC;
            case "model" -> ModelRender.CODEC;
            // An unknown type key throws here instead of yielding a codec.
            default -> throw new IllegalArgumentException("Unknown render type: " + key);
        };
        return sub instanceof MapCodec.MapCodecCodec<? extends RenderConfig> m ? m.codec() : sub.fieldOf("value");
    });

    /**
     * Each record's value must equal its key in the switch above, or what it encodes will not
     * decode back to the same type.
     */
    String type();
}
