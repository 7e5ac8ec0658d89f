// Stand-in for AzureLib's mod.azure.azurelib.common.animation.property.AzAnimationProperties: only what this project calls.
package mod.azure.azurelib.common.animation.property;

import mod.azure.azurelib.common.animation.easing.AzEasingType;
import mod.azure.azurelib.common.animation.easing.AzEasingTypes;

/** A controller's playback settings; changed by making a copy with one value replaced. */
public record AzAnimationProperties(
        double animationSpeed,
        double startTickOffset,
        float transitionLength,
        AzEasingType easingType,
        double freezeTickOffset
) {
    public static final AzAnimationProperties DEFAULT = new AzAnimationProperties(1.0, 0.0, 0f, AzEasingTypes.LINEAR, 0.0);

    public AzAnimationProperties withAnimationSpeed(double speed) {
        return new AzAnimationProperties(speed, startTickOffset, transitionLength, easingType, freezeTickOffset);
    }

    public AzAnimationProperties withStartTickOffset(double offset) {
        return new AzAnimationProperties(animationSpeed, offset, transitionLength, easingType, freezeTickOffset);
    }

    public AzAnimationProperties withTransitionLength(float length) {
        return new AzAnimationProperties(animationSpeed, startTickOffset, length, easingType, freezeTickOffset);
    }

    public AzAnimationProperties withEasingType(AzEasingType type) {
        return new AzAnimationProperties(animationSpeed, startTickOffset, transitionLength, type, freezeTickOffset);
    }

    public AzAnimationProperties withFreezeTickOffset(double offset) {
        return new AzAnimationProperties(animationSpeed, startTickOffset, transitionLength, easingType, offset);
    }
}
