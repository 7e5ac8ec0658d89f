// Stand-in for the host API type mod.azure.azurelib.common.animation.property.AzAnimationProperties (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.property;

public class AzAnimationProperties {
}
