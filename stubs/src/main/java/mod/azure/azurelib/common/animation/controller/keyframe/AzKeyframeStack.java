// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframeStack: only what this project calls.
package mod.azure.azurelib.common.animation.controller.keyframe;

import java.util.List;

/** The x, y and z keyframe lists of one bone channel. */
public record AzKeyframeStack<T extends AzKeyframe<?>>(
        List<T> xKeyframes,
        List<T> yKeyframes,
        List<T> zKeyframes
) {
    public AzKeyframeStack() {
        this(List.of(), List.of(), List.of());
    }

    /** The summed length of the longest axis. */
    public double getLastKeyframeTime() {
        return Math.max(total(xKeyframes), Math.max(total(yKeyframes), total(zKeyframes)));
    }

    private static double total(List<? extends AzKeyframe<?>> frames) {
        double sum = 0;
        for (AzKeyframe<?> frame : frames) sum += frame.length();
        return sum;
    }
}
