// Stand-in for the host API type mod.azure.azurelib.common.animation.primitive.AzBakedAnimation (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.primitive;

public class AzBakedAnimation {
}
