// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.keyframe.AzBoneAnimation: only what this project calls.
package mod.azure.azurelib.common.animation.controller.keyframe;

import mod.azure.azurelib.core.math.IValue;

/** The rotation, position and scale keyframes one animation holds for one bone. */
public record AzBoneAnimation(
        String boneName,
        AzKeyframeStack<AzKeyframe<IValue>> rotationKeyframes,
        AzKeyframeStack<AzKeyframe<IValue>> positionKeyframes,
        AzKeyframeStack<AzKeyframe<IValue>> scaleKeyframes
) {
}
