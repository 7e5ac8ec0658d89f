// Stand-in for the host API type mod.azure.azurelib.render.AzRendererPipelineContext (skeleton; no registry serves it).
package mod.azure.azurelib.render;

public class AzRendererPipelineContext {
}
