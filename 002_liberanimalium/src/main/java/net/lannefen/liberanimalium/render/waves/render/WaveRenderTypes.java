package net.lannefen.liberanimalium.render.waves.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** The render type of the wave surface drawn over water. */
public final class WaveRenderTypes extends RenderType {

    private WaveRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Memoized per chunk texture. The surface is translucent and seen from both sides, lit and
     * shaded like an entity, and writes no depth, so the water beneath still shows through it.
     */
    private static final Function<ResourceLocation, RenderType> SURFACE = Util.memoize(texture -> {
        CompositeState state = CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false);
        return create("liberanimalium_wave_surface", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, false, true, state);
    });

    /** The surface type for one chunk's wave texture. */
    public static RenderType surface(ResourceLocation texture) {
        return SURFACE.apply(texture);
    }
}
