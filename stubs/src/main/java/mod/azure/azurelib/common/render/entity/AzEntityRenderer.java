// Stand-in for AzureLib's mod.azure.azurelib.common.render.entity.AzEntityRenderer: only what this project calls.
package mod.azure.azurelib.common.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.cache.AzBakedModelCache;
import mod.azure.azurelib.common.render.AzProvider;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * An entity renderer driven by an {@link AzEntityRendererConfig}: gives the entity its animator,
 * picks the baked model and runs the draw pipeline, then the vanilla name tag.
 */
public class AzEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    protected final AzEntityRendererConfig<T> config;
    protected final AzProvider<UUID, T> provider;
    private AzEntityRendererPipeline<T> rendererPipeline;

    protected AzEntityRenderer(AzEntityRendererConfig<T> config, EntityRendererProvider.Context context) {
        super(context);
        this.config = config;
        this.provider = new AzProvider<>(config.animatorProvider());
        this.shadowRadius = config.shadowRadius();
    }

    public AzEntityRendererPipeline<T> createPipeline(AzEntityRendererConfig<T> config) {
        return new AzEntityRendererPipeline<>(config, this);
    }

    public AzEntityRendererConfig<T> config() {
        return config;
    }

    public AzEntityRendererPipeline<T> rendererPipeline() {
        if (rendererPipeline == null) rendererPipeline = createPipeline(config);
        return rendererPipeline;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return config.textureLocation(entity);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        AzAnimator<UUID, T> animator = provider.provideAnimator(null, entity);
        AzBakedModel model = animator == null ? null : animator.context().boneCache().getBakedModel();
        if (model == null) {
            model = AzBakedModelCache.getInstance().getNullable(config.modelLocation(entity));
            if (model != null && animator != null) {
                animator.context().boneCache().setActiveModel(model);
            }
        }
        if (model != null) {
            rendererPipeline().render(poseStack, model, entity, bufferSource, null, null, partialTick, packedLight,
                    animator);
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
