// Stand-in for the host API type mod.azure.azurelib.common.render.AzLayerRenderer (skeleton; no registry serves it).
package mod.azure.azurelib.common.render;

public class AzLayerRenderer {
}
