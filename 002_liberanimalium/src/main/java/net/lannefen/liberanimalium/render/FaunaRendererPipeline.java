package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.AzModelRenderer;
import mod.azure.azurelib.common.render.AzRendererConfig;
import mod.azure.azurelib.common.render.AzRendererPipeline;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.entity.AzEntityLayerRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.common.render.entity.AzEntityRendererPipeline;
import mod.azure.azurelib.common.render.entity.AzEntityRendererPipelineContext;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.gpu.FaunaShaders;
import net.lannefen.liberanimalium.render.gpu.GpuSkin;
import net.lannefen.liberanimalium.render.gpu.LayeredConsumer;
import net.lannefen.liberanimalium.render.gpu.SpeciesBatches;
import net.lannefen.liberanimalium.render.gpu.SpeciesTextureArrays;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * The AzureLib entity pipeline, with per-phase timing and the species render-type routing layered on.
 */
public class FaunaRendererPipeline<T extends FaunaBase> extends AzEntityRendererPipeline<T> {
    private static final PerfClock.Section LAYERS        = PerfClock.client("azurelib.layers");
    private static final PerfClock.Section PRE           = PerfClock.client("azurelib.pre");
    private static final PerfClock.Section POST          = PerfClock.client("azurelib.post");
    private static final PerfClock.Section FINAL         = PerfClock.client("azurelib.final");
    private static final PerfClock.Section LAYERS_RENDER = PerfClock.client("azurelib.layers.render");
    private static final PerfClock.Section FLUSH         = PerfClock.client("azurelib.flush");

    public  FaunaRendererPipeline(AzEntityRendererConfig<T> config, AzEntityRenderer<T> renderer) {
        super(config, renderer);
    }
    public Matrix4f entityRenderTranslations() { return entityRenderTranslations; }
    public Matrix4f modelRenderTranslations()  { return modelRenderTranslations; }

    /**
     * Each context is a LayeredContext, so the layer picked in getDefaultRenderType is still there
     * when populate runs on the same context.
     */
    protected AzRendererPipelineContext<UUID, T> createContext(AzRendererPipeline<UUID, T> rendererPipeline) {
        return new LayeredContext<>(rendererPipeline);
    }

    /** Carries the texture-array layer out of {@link #getDefaultRenderType} into {@link #populate}. */
    public static final class LayeredContext<T extends FaunaBase>
            extends AzEntityRendererPipelineContext<T> {
        /**
         * -1 means off the species path. getDefaultRenderType resets it for every draw, so one
         * draw's layer never leaks into the next.
         */
        private int layer = -1;
        /** The non-species type behind what {@link #getDefaultRenderType} answered, used when the consumer
         * handed back cannot carry the layer. */
        private RenderType vanillaChoice;

        LayeredContext(AzRendererPipeline<UUID, T> rendererPipeline) {
            super(rendererPipeline);
        }

        /** The texture-array layer for the current draw, or -1 off the species path. */
        public int layer() { return layer; }

        /**
         * Routes species draws to a deferred batch when {@link SpeciesBatches#deferring} is on, and makes sure
         * a species type always ends up with a {@link LayeredConsumer}, or falls back to the vanilla type.
         */
        @Override
        public void populate(T animatable, AzBakedModel bakedModel, MultiBufferSource multiBufferSource,
                             int packedLight, float partialTick, PoseStack poseStack, RenderType renderType,
                             VertexConsumer vertexConsumer) {
            // A deferred consumer is supplied only when the caller passed none; a consumer handed
            // in is kept. The batch takes the layer chosen by the preceding getDefaultRenderType.
            if (vertexConsumer == null && FaunaRenderTypes.isSpecies(renderType)
                    && SpeciesBatches.deferring()) {
                vertexConsumer = SpeciesBatches.consumer(renderType, layer);
            }
            // Only the super call is timed, not the layer wrapping or fallback below.
            long flush = FLUSH.start();
            super.populate(animatable, bakedModel, multiBufferSource, packedLight, partialTick,
                    poseStack, renderType, vertexConsumer);
            FLUSH.end(flush);

            // This reads the context's getters rather than the parameters, because super.populate
            // may have set the render type and consumer itself.
            if (FaunaRenderTypes.isSpecies(renderType())
                    && !(vertexConsumer() instanceof LayeredConsumer)) {
                if (vertexConsumer() instanceof BufferBuilder buffer) {
                    // A plain buffer: wrap it so every vertex carries the layer.
                    setVertexConsumer(new LayeredConsumer(buffer, layer));
                } else {
                    // Any other consumer cannot carry the layer, so fall back to the vanilla type, keeping the
                    // render type and the consumer in agreement.
                    layer = -1;
                    // getDefaultRenderType sets vanillaChoice whenever it answers a species type.
                    // The consumer is fetched for the same type, so both stay in agreement.
                    setRenderType(vanillaChoice);
                    setVertexConsumer(multiBufferSource.getBuffer(vanillaChoice));
                }
            }
        }

        /**
         * Swaps the plain translucent body and the hurt cutout for the species types when the GPU skin path is
         * available and the texture has a layer in the species' array.
         */
        @Override
        public RenderType getDefaultRenderType(T animatable, ResourceLocation texture,
                                               MultiBufferSource bufferSource, float partialTick,
                                               RenderType defaultRenderType, float alpha) {
            // Both are cleared before choosing, so a draw that leaves the species path carries no
            // stale layer or fallback.
            layer = -1;
            vanillaChoice = null;
            RenderType chosen = super.getDefaultRenderType(animatable, texture, bufferSource, partialTick,
                    defaultRenderType, alpha);

            // Matched by identity against vanilla's cached types for this texture. A faded (alpha
            // below 1) or invisible body is never "plain", so it keeps a non-species type.
            boolean plain  = chosen == RenderType.entityTranslucent(texture) && alpha >= 1.0F && !animatable.isInvisible();
            boolean hurt   = chosen == RenderType.entityCutoutNoCull(texture);
            // Every gate must pass: GPU skin on, membrane shaders loaded, no shader pack active,
            // and not an outline pass.
            if ((plain || hurt) && GpuSkin.enabled() && FaunaShaders.available() && !FaunaShaders.packActive()
                    // Outlines keep the vanilla path.
                    && !(bufferSource instanceof OutlineBufferSource)) {
                String species = animatable.animSpeciesId();
                int found = SpeciesTextureArrays.layerFor(species, texture);
                // A negative layer means the texture is not in the species' array, so the draw
                // falls through to the non-species types.
                if (found >= 0) {
                    layer = found;
                    // A plain body falls back to Fauna's translucent type, so the sort knob still
                    // applies; a hurt body falls back to vanilla's cutout.
                    vanillaChoice = plain ? FaunaRenderTypes.translucent(texture) : chosen;
                    return plain ? FaunaRenderTypes.speciesTranslucent(species) : FaunaRenderTypes.speciesCutout(species);
                }
            }
            // The plain body is recorded in BODY_TYPES by translucent(). Every other choice is
            // noted here as HURT or OTHER so kindOf can answer for it.
            if (plain) return FaunaRenderTypes.translucent(texture);
            FaunaRenderTypes.noteChosen(chosen, hurt ? FaunaRenderTypes.Kind.HURT : FaunaRenderTypes.Kind.OTHER);
            return chosen;
        }
    }


    /**
     * Each phase is timed around the super call alone.
     */
    @Override public void preRender(AzRendererPipelineContext<UUID, T> context, boolean isReRender) {
        long mark = PRE.start(); super.preRender(context, isReRender); PRE.end(mark);
    }
    @Override public void postRender(AzRendererPipelineContext<UUID, T> context, boolean isReRender) {
        long mark = POST.start(); super.postRender(context, isReRender); POST.end(mark);
    }
    @Override public void renderFinal(AzRendererPipelineContext<UUID, T> context) {
        long mark = FINAL.start(); super.renderFinal(context); FINAL.end(mark);
    }

    protected AzModelRenderer<UUID, T> createModelRenderer(AzLayerRenderer<UUID, T> layerRenderer) {
        return new FaunaModelRenderer<>(this, layerRenderer);
    }

    /**
     * The layers come from config::renderLayers; only the two passes are wrapped in timing.
     */
    protected AzLayerRenderer<UUID, T> createLayerRenderer(AzRendererConfig<UUID, T> config) {
        // The entity layer renderer, with both layer passes timed.
        return new AzEntityLayerRenderer<T>(config::renderLayers) {
            @Override
            public void applyRenderLayersForBone(AzRendererPipelineContext<UUID, T> context, AzBone bone) {
                long mark = LAYERS.start();
                super.applyRenderLayersForBone(context, bone);
                LAYERS.end(mark);
            }
            @Override
            public void applyRenderLayers(AzRendererPipelineContext<UUID, T> context) {
                long mark = LAYERS_RENDER.start();
                super.applyRenderLayers(context);
                LAYERS_RENDER.end(mark);
            }
        };
    }
}
