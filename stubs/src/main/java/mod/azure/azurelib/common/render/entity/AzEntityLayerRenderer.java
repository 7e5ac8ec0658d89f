// Stand-in for the host API type mod.azure.azurelib.common.render.entity.AzEntityLayerRenderer (skeleton; no registry serves it).
package mod.azure.azurelib.common.render.entity;

public class AzEntityLayerRenderer {
}
