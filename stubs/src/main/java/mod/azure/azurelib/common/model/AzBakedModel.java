// Stand-in for the host API type mod.azure.azurelib.common.model.AzBakedModel (skeleton; no registry serves it).
package mod.azure.azurelib.common.model;

public class AzBakedModel {
}
