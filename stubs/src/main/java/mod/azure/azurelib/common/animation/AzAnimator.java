// Stand-in for the host API type mod.azure.azurelib.common.animation.AzAnimator (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation;

public class AzAnimator {
}
