// Stand-in for the host API type mod.azure.azurelib.common.animation.controller.keyframe.AzBoneAnimation (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.controller.keyframe;

public class AzBoneAnimation {
}
