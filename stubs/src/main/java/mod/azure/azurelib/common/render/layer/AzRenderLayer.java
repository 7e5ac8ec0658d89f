// Stand-in for the host API type mod.azure.azurelib.common.render.layer.AzRenderLayer (skeleton; no registry serves it).
package mod.azure.azurelib.common.render.layer;

public interface AzRenderLayer {
}
