// Stand-in for the host API type mod.azure.azurelib.common.animation.easing.AzEasingType (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.easing;

public class AzEasingType {
}
