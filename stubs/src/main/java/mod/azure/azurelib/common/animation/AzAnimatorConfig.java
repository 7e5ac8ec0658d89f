// Stand-in for the host API type mod.azure.azurelib.common.animation.AzAnimatorConfig (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation;

public class AzAnimatorConfig {
}
