// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframe: only what this project calls.
package mod.azure.azurelib.common.animation.controller.keyframe;

import java.util.List;

import mod.azure.azurelib.common.animation.easing.AzEasingType;
import mod.azure.azurelib.common.animation.easing.AzEasingTypes;
import mod.azure.azurelib.core.math.IValue;

/** One keyframe segment: its length in ticks, start and end values, and easing. */
public record AzKeyframe<T extends IValue>(
        double length,
        T startValue,
        T endValue,
        AzEasingType easingType,
        List<T> easingArgs
) {
    public AzKeyframe(double length, T startValue, T endValue) {
        this(length, startValue, endValue, AzEasingTypes.LINEAR);
    }

    public AzKeyframe(double length, T startValue, T endValue, AzEasingType easingType) {
        this(length, startValue, endValue, easingType, List.of());
    }
}
