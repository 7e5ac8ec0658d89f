// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframeCallbacks: only what this project calls.
package mod.azure.azurelib.common.animation.controller.keyframe;

import java.util.function.Consumer;

import mod.azure.azurelib.core.keyframe.event.data.SoundKeyframeData;

/** Handlers run when a playing animation passes one of its keyframe events. */
public class AzKeyframeCallbacks<T> {
    private static final AzKeyframeCallbacks<?> NONE = new AzKeyframeCallbacks<>(null);

    private final Consumer<SoundEvent<T>> soundKeyframeHandler;

    private AzKeyframeCallbacks(Consumer<SoundEvent<T>> soundKeyframeHandler) {
        this.soundKeyframeHandler = soundKeyframeHandler;
    }

    @SuppressWarnings("unchecked")
    public static <T> AzKeyframeCallbacks<T> noop() {
        return (AzKeyframeCallbacks<T>) NONE;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public Consumer<SoundEvent<T>> soundKeyframeHandler() {
        return soundKeyframeHandler;
    }

    /** A sound keyframe reached while animating {@code animatable}. */
    public static class SoundEvent<T> {
        private final T animatable;
        private final double animationTick;
        private final SoundKeyframeData keyframeData;

        public SoundEvent(T animatable, double animationTick, SoundKeyframeData keyframeData) {
            this.animatable = animatable;
            this.animationTick = animationTick;
            this.keyframeData = keyframeData;
        }

        public T getAnimatable() {
            return animatable;
        }

        public double getAnimationTick() {
            return animationTick;
        }

        public SoundKeyframeData getKeyframeData() {
            return keyframeData;
        }
    }

    public static class Builder<T> {
        private Consumer<SoundEvent<T>> soundKeyframeHandler;

        public Builder<T> setSoundKeyframeHandler(Consumer<SoundEvent<T>> handler) {
            this.soundKeyframeHandler = handler;
            return this;
        }

        public AzKeyframeCallbacks<T> build() {
            return new AzKeyframeCallbacks<>(soundKeyframeHandler);
        }
    }
}
