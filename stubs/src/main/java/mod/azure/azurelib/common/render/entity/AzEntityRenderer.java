// Stand-in for the host API type mod.azure.azurelib.common.render.entity.AzEntityRenderer (skeleton; no registry serves it).
package mod.azure.azurelib.common.render.entity;

public class AzEntityRenderer {
}
