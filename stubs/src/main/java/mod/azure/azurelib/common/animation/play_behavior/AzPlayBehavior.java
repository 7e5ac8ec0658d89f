// Stand-in for the host API type mod.azure.azurelib.common.animation.play_behavior.AzPlayBehavior (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.play_behavior;

public class AzPlayBehavior {
}
