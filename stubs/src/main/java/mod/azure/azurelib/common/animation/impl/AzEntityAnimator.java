// Stand-in for the host API type mod.azure.azurelib.common.animation.impl.AzEntityAnimator (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.impl;

public class AzEntityAnimator {
}
