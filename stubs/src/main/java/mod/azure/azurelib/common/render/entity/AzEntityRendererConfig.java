// Stand-in for AzureLib's mod.azure.azurelib.common.render.entity.AzEntityRendererConfig: only what this project calls.
package mod.azure.azurelib.common.render.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.AzModelRenderer;
import mod.azure.azurelib.common.render.AzRendererConfig;
import mod.azure.azurelib.common.render.AzRendererPipeline;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;
import mod.azure.azurelib.common.render.lod.AzLodConfig;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** An entity renderer's config: the shared settings plus shadow radius and an optional model renderer. */
public class AzEntityRendererConfig<T extends Entity> extends AzRendererConfig<UUID, T> {
    private final float shadowRadius;
    private final BiFunction<AzRendererPipeline<UUID, T>, AzLayerRenderer<UUID, T>, AzModelRenderer<UUID, T>> modelRendererFactory;

    private AzEntityRendererConfig(Builder<T> builder) {
        super(builder.animatorProvider, builder.modelLocationProvider, builder.textureLocationProvider,
                builder.renderTypeFunction, builder.preRenderEntry, builder.postRenderEntry,
                builder.renderLayers, builder.lodConfig);
        this.shadowRadius = builder.shadowRadius;
        this.modelRendererFactory = builder.modelRendererFactory;
    }

    public static <T extends Entity> Builder<T> builder(Function<T, ResourceLocation> modelLocationProvider,
                                                        Function<T, ResourceLocation> textureLocationProvider) {
        return new Builder<>(modelLocationProvider, textureLocationProvider);
    }

    public float shadowRadius() {
        return shadowRadius;
    }

    /** The custom model renderer factory, or null for the default one. */
    public BiFunction<AzRendererPipeline<UUID, T>, AzLayerRenderer<UUID, T>, AzModelRenderer<UUID, T>> modelRendererFactory() {
        return modelRendererFactory;
    }

    public static class Builder<T extends Entity> {
        private final Function<T, ResourceLocation> modelLocationProvider;
        private final Function<T, ResourceLocation> textureLocationProvider;
        private Supplier<? extends AzAnimator<UUID, T>> animatorProvider;
        private Function<T, RenderType> renderTypeFunction;
        private Function<AzRendererPipelineContext<UUID, T>, AzRendererPipelineContext<UUID, T>> preRenderEntry;
        private Function<AzRendererPipelineContext<UUID, T>, AzRendererPipelineContext<UUID, T>> postRenderEntry;
        private final List<AzRenderLayer<UUID, T>> renderLayers = new ArrayList<>();
        private AzLodConfig lodConfig = AzLodConfig.DISABLED;
        private float shadowRadius;
        private BiFunction<AzRendererPipeline<UUID, T>, AzLayerRenderer<UUID, T>, AzModelRenderer<UUID, T>> modelRendererFactory;

        protected Builder(Function<T, ResourceLocation> modelLocationProvider,
                          Function<T, ResourceLocation> textureLocationProvider) {
            this.modelLocationProvider = modelLocationProvider;
            this.textureLocationProvider = textureLocationProvider;
        }

        public Builder<T> setAnimatorProvider(Supplier<AzAnimator<UUID, T>> animatorProvider) {
            this.animatorProvider = animatorProvider;
            return this;
        }

        public Builder<T> setRenderType(Function<T, RenderType> renderTypeFunction) {
            this.renderTypeFunction = renderTypeFunction;
            return this;
        }

        public Builder<T> setPrerenderEntry(
                Function<AzRendererPipelineContext<UUID, T>, AzRendererPipelineContext<UUID, T>> preRenderEntry) {
            this.preRenderEntry = preRenderEntry;
            return this;
        }

        public Builder<T> setPostRenderEntry(
                Function<AzRendererPipelineContext<UUID, T>, AzRendererPipelineContext<UUID, T>> postRenderEntry) {
            this.postRenderEntry = postRenderEntry;
            return this;
        }

        public Builder<T> addRenderLayer(AzRenderLayer<UUID, T> renderLayer) {
            this.renderLayers.add(renderLayer);
            return this;
        }

        public Builder<T> setShadowRadius(float shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder<T> withLodConfig(AzLodConfig lodConfig) {
            this.lodConfig = lodConfig;
            return this;
        }

        public Builder<T> setModelRenderer(
                BiFunction<AzRendererPipeline<UUID, T>, AzLayerRenderer<UUID, T>, AzModelRenderer<UUID, T>> factory) {
            this.modelRendererFactory = factory;
            return this;
        }

        public AzEntityRendererConfig<T> build() {
            return new AzEntityRendererConfig<>(this);
        }
    }
}
