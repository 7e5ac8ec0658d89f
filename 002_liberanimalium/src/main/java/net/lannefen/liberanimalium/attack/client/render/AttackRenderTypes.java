package net.lannefen.liberanimalium.attack.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Render types of the attack visuals that vanilla has no match for. */
public final class AttackRenderTypes extends RenderType {

    private AttackRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                              boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Memoized per texture, so every draw of one texture shares a type and a batch. Glowing
     * quads add their colour to what is behind them and write no depth, so overlapping glows
     * brighten each other instead of cutting each other out.
     */
    private static final Function<ResourceLocation, RenderType> ADDITIVE_EMISSIVE = Util.memoize(texture -> {
        CompositeState state = CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .setOverlayState(OVERLAY)
                .createCompositeState(false);
        return create("liberanimalium_attack_additive_emissive", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 256, true, true, state);
    });

    /** Entity-format quads with the texture, blended additively and unaffected by shading. */
    public static RenderType additiveEmissive(ResourceLocation texture) {
        return ADDITIVE_EMISSIVE.apply(texture);
    }
}
