// Stand-in for the host API type mod.azure.azurelib.common.render.AzRendererPipelineContext (skeleton; no registry serves it).
package mod.azure.azurelib.common.render;

public class AzRendererPipelineContext {
}
