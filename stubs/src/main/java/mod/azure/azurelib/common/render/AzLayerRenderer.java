// Stand-in for AzureLib's mod.azure.azurelib.common.render.AzLayerRenderer: only what this project calls.
package mod.azure.azurelib.common.render;

import java.util.List;
import java.util.function.Supplier;

import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;

/** Runs a renderer's layers, in order, at each of their three points. */
public class AzLayerRenderer<K, T> {
    private final Supplier<List<AzRenderLayer<K, T>>> renderLayerSupplier;

    public AzLayerRenderer(Supplier<List<AzRenderLayer<K, T>>> renderLayerSupplier) {
        this.renderLayerSupplier = renderLayerSupplier;
    }

    public List<AzRenderLayer<K, T>> renderLayers() {
        return renderLayerSupplier.get();
    }

    public void preApplyRenderLayers(AzRendererPipelineContext<K, T> context) {
        for (AzRenderLayer<K, T> layer : renderLayers()) {
            layer.preRender(context);
        }
    }

    public void applyRenderLayersForBone(AzRendererPipelineContext<K, T> context, AzBone bone) {
        for (AzRenderLayer<K, T> layer : renderLayers()) {
            layer.renderForBone(context, bone);
        }
    }

    public void applyRenderLayers(AzRendererPipelineContext<K, T> context) {
        for (AzRenderLayer<K, T> layer : renderLayers()) {
            layer.render(context);
        }
    }
}
