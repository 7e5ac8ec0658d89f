// Stand-in for the host API type mod.azure.azurelib.common.animation.play_behavior.AzPlayBehaviors (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.play_behavior;

public class AzPlayBehaviors {
}
