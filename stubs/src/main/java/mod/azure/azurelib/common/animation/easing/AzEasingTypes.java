// Stand-in for the host API type mod.azure.azurelib.common.animation.easing.AzEasingTypes (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.easing;

public class AzEasingTypes {
}
