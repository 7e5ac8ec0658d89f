// Stand-in for AzureLib's mod.azure.azurelib.common.render.entity.AzEntityRendererPipeline: only what this project calls.
package mod.azure.azurelib.common.render.entity;

import java.util.UUID;
import java.util.function.BiFunction;

import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.AzModelRenderer;
import mod.azure.azurelib.common.render.AzRendererConfig;
import mod.azure.azurelib.common.render.AzRendererPipeline;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * The entity draw pipeline. Records the pose at the entity's origin ({@link #entityRenderTranslations})
 * and at the model's root after the entity rotations ({@link #modelRenderTranslations}).
 */
public class AzEntityRendererPipeline<T extends Entity> extends AzRendererPipeline<UUID, T> {
    private final AzEntityRenderer<T> entityRenderer;
    protected final Matrix4f entityRenderTranslations = new Matrix4f();
    protected final Matrix4f modelRenderTranslations = new Matrix4f();

    public AzEntityRendererPipeline(AzEntityRendererConfig<T> config, AzEntityRenderer<T> entityRenderer) {
        super(config);
        this.entityRenderer = entityRenderer;
    }

    public AzEntityRenderer<T> getRenderer() {
        return entityRenderer;
    }

    @Override
    protected AzRendererPipelineContext<UUID, T> createContext(AzRendererPipeline<UUID, T> rendererPipeline) {
        return new AzEntityRendererPipelineContext<>(rendererPipeline);
    }

    @Override
    protected AzModelRenderer<UUID, T> createModelRenderer(AzLayerRenderer<UUID, T> layerRenderer) {
        if (config instanceof AzEntityRendererConfig<T> entityConfig) {
            BiFunction<AzRendererPipeline<UUID, T>, AzLayerRenderer<UUID, T>, AzModelRenderer<UUID, T>> factory =
                    entityConfig.modelRendererFactory();
            if (factory != null) {
                return factory.apply(this, layerRenderer);
            }
        }
        return new AzEntityModelRenderer<>(this, layerRenderer);
    }

    @Override
    protected AzLayerRenderer<UUID, T> createLayerRenderer(AzRendererConfig<UUID, T> config) {
        return new AzEntityLayerRenderer<>(config::renderLayers);
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return entityRenderer.getTextureLocation(animatable);
    }

    @Override
    public void preRender(AzRendererPipelineContext<UUID, T> context, boolean isReRender) {
        if (!isReRender) {
            entityRenderTranslations.set(context.poseStack().last().pose());
        }
        super.preRender(context, isReRender);
    }

    void captureModelTranslations(Matrix4f pose) {
        modelRenderTranslations.set(pose);
    }
}
