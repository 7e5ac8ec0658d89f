// Stand-in for the host API type mod.azure.azurelib.common.render.entity.AzEntityModelRenderer (skeleton; no registry serves it).
package mod.azure.azurelib.common.render.entity;

public class AzEntityModelRenderer {
}
