// Stand-in for the host API type mod.azure.azurelib.common.model.AzBone (skeleton; no registry serves it).
package mod.azure.azurelib.common.model;

public class AzBone {
}
