// Stand-in for the host API type mod.azure.azurelib.common.model.AzBoneSnapshot (skeleton; no registry serves it).
package mod.azure.azurelib.common.model;

public class AzBoneSnapshot {
}
