// Stand-in for AzureLib's mod.azure.azurelib.common.render.entity.AzEntityRendererPipelineContext: only what this project calls.
package mod.azure.azurelib.common.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.render.AzRendererPipeline;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The draw context of entity renderers: adds the hurt tint overlay and the default render type. */
public class AzEntityRendererPipelineContext<T extends Entity> extends AzRendererPipelineContext<UUID, T> {
    /** Minecraft's red "hurt" overlay coordinates. */
    private static final int HURT_OVERLAY = 3 << 16;

    public AzEntityRendererPipelineContext(AzRendererPipeline<UUID, T> rendererPipeline) {
        super(rendererPipeline);
    }

    @Override
    public void populate(T animatable, AzBakedModel bakedModel, MultiBufferSource multiBufferSource,
                         int packedLight, float partialTick, PoseStack poseStack, RenderType renderType,
                         VertexConsumer vertexConsumer) {
        super.populate(animatable, bakedModel, multiBufferSource, packedLight, partialTick, poseStack, renderType,
                vertexConsumer);
        boolean hurt = animatable instanceof LivingEntity living && (living.hurtTime > 0 || living.deathTime > 0);
        setPackedOverlay(hurt ? HURT_OVERLAY : NO_OVERLAY);
    }

    /** The configured render type, or the plain entity cutout for the texture when none is configured. */
    @Override
    public RenderType getDefaultRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource,
                                           float partialTick, RenderType defaultRenderType, float alpha) {
        return defaultRenderType != null ? defaultRenderType : RenderType.entityCutoutNoCull(texture);
    }
}
