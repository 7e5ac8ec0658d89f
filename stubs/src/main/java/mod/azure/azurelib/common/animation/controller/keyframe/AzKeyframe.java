// Stand-in for the host API type mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframe (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.controller.keyframe;

public class AzKeyframe {
}
