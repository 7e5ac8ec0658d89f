// Stand-in for AzureLib's mod.azure.azurelib.common.render.AzRendererPipeline: only what this project calls.
package mod.azure.azurelib.common.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.model.AzBakedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Runs one draw: fills the context, then pre-render hooks and layers, the model walk, post-render
 * hooks, and the final layer pass. Drawing itself is a no-op in the stand-in; every hook still runs.
 */
public abstract class AzRendererPipeline<K, T> {
    protected final AzRendererConfig<K, T> config;
    private AzRendererPipelineContext<K, T> context;
    private AzLayerRenderer<K, T> layerRenderer;
    private AzModelRenderer<K, T> modelRenderer;
    private AzAnimator<K, T> animator;

    protected AzRendererPipeline(AzRendererConfig<K, T> config) {
        this.config = config;
    }

    protected abstract AzRendererPipelineContext<K, T> createContext(AzRendererPipeline<K, T> rendererPipeline);

    protected abstract AzModelRenderer<K, T> createModelRenderer(AzLayerRenderer<K, T> layerRenderer);

    protected abstract AzLayerRenderer<K, T> createLayerRenderer(AzRendererConfig<K, T> config);

    public abstract ResourceLocation getTextureLocation(T animatable);

    public AzRendererConfig<K, T> config() {
        return config;
    }

    public AzRendererPipelineContext<K, T> context() {
        if (context == null) context = createContext(this);
        return context;
    }

    public AzLayerRenderer<K, T> layerRenderer() {
        if (layerRenderer == null) layerRenderer = createLayerRenderer(config);
        return layerRenderer;
    }

    public AzModelRenderer<K, T> modelRenderer() {
        if (modelRenderer == null) modelRenderer = createModelRenderer(layerRenderer());
        return modelRenderer;
    }

    /** The animator of the draw in progress, or null. */
    public AzAnimator<K, T> animator() {
        return animator;
    }

    /** Draws {@code model} for {@code animatable}; a null render type or consumer is chosen here. */
    public void render(PoseStack poseStack, AzBakedModel model, T animatable, MultiBufferSource bufferSource,
                       RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight,
                       AzAnimator<K, T> animator) {
        this.animator = animator;
        AzRendererPipelineContext<K, T> ctx = context();
        if (renderType == null) {
            float alpha = ((ctx.renderColor() >>> 24) & 0xFF) / 255f;
            renderType = ctx.getDefaultRenderType(animatable, getTextureLocation(animatable), bufferSource,
                    partialTick, config.getRenderType(animatable), alpha);
        }
        ctx.populate(animatable, model, bufferSource, packedLight, partialTick, poseStack, renderType, buffer);
        poseStack.pushPose();
        try {
            preRender(ctx, false);
            modelRenderer().render(ctx, false);
            postRender(ctx, false);
        } finally {
            poseStack.popPose();
        }
        renderFinal(ctx);
    }

    /** Draws the model again with the context as it is now (for layers that change the buffers or colour). */
    public void reRender(AzRendererPipelineContext<K, T> context) {
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        try {
            preRender(context, true);
            modelRenderer().render(context, true);
            postRender(context, true);
        } finally {
            poseStack.popPose();
        }
    }

    public void preRender(AzRendererPipelineContext<K, T> context, boolean isReRender) {
        config.preRenderEntry(context);
        if (!isReRender) {
            layerRenderer().preApplyRenderLayers(context);
        }
    }

    public void postRender(AzRendererPipelineContext<K, T> context, boolean isReRender) {
        config.postRenderEntry(context);
    }

    public void renderFinal(AzRendererPipelineContext<K, T> context) {
        layerRenderer().applyRenderLayers(context);
    }
}
