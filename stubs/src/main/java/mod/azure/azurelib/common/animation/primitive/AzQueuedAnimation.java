// Stand-in for the host API type mod.azure.azurelib.common.animation.primitive.AzQueuedAnimation (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.primitive;

public class AzQueuedAnimation {
}
