// Stand-in for the host API type mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframeStack (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.controller.keyframe;

public class AzKeyframeStack {
}
