// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.keyframe.AzAnimationPoint: only what this project calls.
package mod.azure.azurelib.common.animation.controller.keyframe;

/** One point being interpolated: the keyframe, how far into it, its length and its two end values. */
public record AzAnimationPoint(
        AzKeyframe<?> keyFrame,
        double currentTick,
        double transitionLength,
        double animationStartValue,
        double animationEndValue
) {
}
