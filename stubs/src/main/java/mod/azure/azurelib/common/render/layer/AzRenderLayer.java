// Stand-in for AzureLib's mod.azure.azurelib.common.render.layer.AzRenderLayer: only what this project calls.
package mod.azure.azurelib.common.render.layer;

import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;

/** An extra pass over a rendered model: before the model, per bone, and after the model. */
public interface AzRenderLayer<K, T> {
    void preRender(AzRendererPipelineContext<K, T> context);

    void render(AzRendererPipelineContext<K, T> context);

    void renderForBone(AzRendererPipelineContext<K, T> context, AzBone bone);
}
