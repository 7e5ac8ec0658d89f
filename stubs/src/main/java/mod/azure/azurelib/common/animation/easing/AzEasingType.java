// Stand-in for AzureLib's mod.azure.azurelib.common.animation.easing.AzEasingType: only what this project calls.
package mod.azure.azurelib.common.animation.easing;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import mod.azure.azurelib.common.animation.controller.keyframe.AzAnimationPoint;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframe;
import mod.azure.azurelib.core.math.IValue;
import mod.azure.azurelib.core.utils.Interpolations;

/**
 * An easing curve. {@link #buildTransformer} maps 0..1 progress to eased progress; {@link #apply}
 * interpolates one keyframe point with it. Types with special interpolation override {@code apply}.
 */
public interface AzEasingType {
    String name();

    /** The curve for this easing, with an optional argument (null for the default). */
    Double2DoubleFunction buildTransformer(Double value);

    default double apply(AzAnimationPoint point) {
        Double arg = null;
        AzKeyframe<?> keyframe = point.keyFrame();
        if (keyframe != null && !keyframe.easingArgs().isEmpty()) {
            IValue first = keyframe.easingArgs().get(0);
            arg = first.get();
        }
        double progress = point.transitionLength() <= 0 ? 1 : point.currentTick() / point.transitionLength();
        return apply(point, arg, progress);
    }

    default double apply(AzAnimationPoint point, Double easingValue, double lerpValue) {
        if (point.currentTick() >= point.transitionLength()) {
            return point.animationEndValue();
        }
        double eased = buildTransformer(easingValue).get(Math.max(0, Math.min(1, lerpValue)));
        return Interpolations.lerp(point.animationStartValue(), point.animationEndValue(), eased);
    }
}
