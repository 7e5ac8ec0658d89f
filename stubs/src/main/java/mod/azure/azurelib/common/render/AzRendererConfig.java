// Stand-in for AzureLib's mod.azure.azurelib.common.render.AzRendererConfig: only what this project calls.
package mod.azure.azurelib.common.render;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;
import mod.azure.azurelib.common.render.lod.AzLodConfig;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** What a renderer draws with: model/texture/render type per animatable, animator, hooks and layers. */
public class AzRendererConfig<K, T> {
    private final Supplier<? extends AzAnimator<K, T>> animatorProvider;
    private final Function<T, ResourceLocation> modelLocationProvider;
    private final Function<T, ResourceLocation> textureLocationProvider;
    private final Function<T, RenderType> renderTypeFunction;
    private final Function<AzRendererPipelineContext<K, T>, AzRendererPipelineContext<K, T>> preRenderEntry;
    private final Function<AzRendererPipelineContext<K, T>, AzRendererPipelineContext<K, T>> postRenderEntry;
    private final List<AzRenderLayer<K, T>> renderLayers;
    private final AzLodConfig lodConfig;

    protected AzRendererConfig(
            Supplier<? extends AzAnimator<K, T>> animatorProvider,
            Function<T, ResourceLocation> modelLocationProvider,
            Function<T, ResourceLocation> textureLocationProvider,
            Function<T, RenderType> renderTypeFunction,
            Function<AzRendererPipelineContext<K, T>, AzRendererPipelineContext<K, T>> preRenderEntry,
            Function<AzRendererPipelineContext<K, T>, AzRendererPipelineContext<K, T>> postRenderEntry,
            List<AzRenderLayer<K, T>> renderLayers,
            AzLodConfig lodConfig) {
        this.animatorProvider = animatorProvider;
        this.modelLocationProvider = modelLocationProvider;
        this.textureLocationProvider = textureLocationProvider;
        this.renderTypeFunction = renderTypeFunction;
        this.preRenderEntry = preRenderEntry;
        this.postRenderEntry = postRenderEntry;
        this.renderLayers = List.copyOf(renderLayers);
        this.lodConfig = lodConfig;
    }

    public AzAnimator<K, T> createAnimator() {
        return animatorProvider == null ? null : animatorProvider.get();
    }

    public Supplier<? extends AzAnimator<K, T>> animatorProvider() {
        return animatorProvider;
    }

    public ResourceLocation modelLocation(T animatable) {
        return modelLocationProvider.apply(animatable);
    }

    public ResourceLocation textureLocation(T animatable) {
        return textureLocationProvider.apply(animatable);
    }

    /** The configured render type, or null when none was set. */
    public RenderType getRenderType(T animatable) {
        return renderTypeFunction == null ? null : renderTypeFunction.apply(animatable);
    }

    public AzRendererPipelineContext<K, T> preRenderEntry(AzRendererPipelineContext<K, T> context) {
        return preRenderEntry == null ? context : preRenderEntry.apply(context);
    }

    public AzRendererPipelineContext<K, T> postRenderEntry(AzRendererPipelineContext<K, T> context) {
        return postRenderEntry == null ? context : postRenderEntry.apply(context);
    }

    public List<AzRenderLayer<K, T>> renderLayers() {
        return renderLayers;
    }

    public AzLodConfig lodConfig() {
        return lodConfig;
    }
}
