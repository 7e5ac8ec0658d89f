// Stand-in for AzureLib's mod.azure.azurelib.common.animation.primitive.AzBakedAnimation: only what this project calls.
package mod.azure.azurelib.common.animation.primitive;

import java.util.List;

import mod.azure.azurelib.common.animation.controller.keyframe.AzBoneAnimation;
import mod.azure.azurelib.core.keyframe.event.data.SoundKeyframeData;

/** A loaded animation: its name, length in ticks, per-bone keyframes and sound keyframes. */
public record AzBakedAnimation(
        String name,
        double length,
        AzBoneAnimation[] boneAnimations,
        List<SoundKeyframeData> soundKeyframes
) {
    public AzBakedAnimation(String name, double length, AzBoneAnimation[] boneAnimations) {
        this(name, length, boneAnimations, List.of());
    }
}
