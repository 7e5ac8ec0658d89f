// Stand-in for the host API type mod.azure.azurelib.common.render.entity.AzEntityRendererPipelineContext (skeleton; no registry serves it).
package mod.azure.azurelib.common.render.entity;

public class AzEntityRendererPipelineContext {
}
