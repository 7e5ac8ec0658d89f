// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.AzAnimationController: only what this project calls.
package mod.azure.azurelib.common.animation.controller;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import mod.azure.azurelib.common.animation.AzAnimationContext;
import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.controller.keyframe.AzAnimationPoint;
import mod.azure.azurelib.common.animation.controller.keyframe.AzBoneAnimation;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframe;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframeCallbacks;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframeStack;
import mod.azure.azurelib.common.animation.controller.state.machine.AzAnimationControllerStateMachine;
import mod.azure.azurelib.common.animation.controller.state.machine.AzAnimationControllerStateMachine.State;
import mod.azure.azurelib.common.animation.easing.AzEasingType;
import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehavior;
import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehaviors;
import mod.azure.azurelib.common.animation.primitive.AzBakedAnimation;
import mod.azure.azurelib.common.animation.primitive.AzQueuedAnimation;
import mod.azure.azurelib.common.animation.property.AzAnimationProperties;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.model.AzBoneSnapshot;
import mod.azure.azurelib.core.keyframe.event.data.SoundKeyframeData;
import mod.azure.azurelib.core.math.Constant;
import mod.azure.azurelib.core.math.IValue;

/**
 * One named animation channel of an animator: holds the current animation and a queue, advances a
 * timer through it and writes the sampled keyframes onto the bones it may drive.
 */
public class AzAnimationController<T> {
    private final String name;
    private final AzAnimator<?, T> animator;
    private final AzKeyframeCallbacks<T> keyframeCallbacks;
    private final AzAnimationControllerStateMachine<T> stateMachine;
    private final AzAnimationControllerTimer timer;
    private final Queue<AzQueuedAnimation> animationQueue = new ArrayDeque<>();
    private final Map<String, AzBoneAnimation> boneAnimationQueueCache = new LinkedHashMap<>();

    private AzAnimationProperties animationProperties;
    private AzQueuedAnimation currentAnimation;
    private float weight = 1f;
    private AzBlendMode blendMode = AzBlendMode.OVERRIDE;
    private AzBoneMask boneMask;
    private double lastSampledTick;

    private AzAnimationController(Builder<T> builder) {
        this.name = builder.name;
        this.animator = builder.animator;
        this.keyframeCallbacks = builder.keyframeCallbacks;
        this.animationProperties = builder.properties;
        this.stateMachine = new AzAnimationControllerStateMachine<>(
                new AzAnimationControllerStateMachine.Context<>(this, animator.context()));
        this.timer = new AzAnimationControllerTimer(this);
    }

    public static <T> Builder<T> builder(AzAnimator<?, T> animator, String name) {
        return new Builder<>(animator, name);
    }

    public String name() {
        return name;
    }

    public AzAnimationProperties animationProperties() {
        return animationProperties;
    }

    public void setAnimationProperties(AzAnimationProperties properties) {
        this.animationProperties = properties;
    }

    public AzAnimationControllerStateMachine<T> stateMachine() {
        return stateMachine;
    }

    public AzAnimationControllerTimer controllerTimer() {
        return timer;
    }

    public AzKeyframeCallbacks<T> keyframeCallbacks() {
        return keyframeCallbacks;
    }

    public AzQueuedAnimation currentAnimation() {
        return currentAnimation;
    }

    public Queue<AzQueuedAnimation> animationQueue() {
        return animationQueue;
    }

    /** The bone tracks the current animation drove on the last update, by bone name. */
    public Map<String, AzBoneAnimation> boneAnimationQueueCache() {
        return boneAnimationQueueCache;
    }

    public float weight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public AzBlendMode blendMode() {
        return blendMode;
    }

    public void setBlendMode(AzBlendMode blendMode) {
        this.blendMode = blendMode == null ? AzBlendMode.OVERRIDE : blendMode;
    }

    public AzBoneMask boneMask() {
        return boneMask;
    }

    public void setBoneMask(AzBoneMask boneMask) {
        this.boneMask = boneMask;
    }

    /** The tick the timer is held at, or 0 when the animation is not frozen. */
    public double effectiveFreezeTickOffset() {
        return Math.max(0, animationProperties.freezeTickOffset());
    }

    double animTime() {
        return animator.context().timer().getAnimTime();
    }

    /**
     * Plays the named animation. Replaying what is already playing with the same behaviour changes
     * nothing; an animation the animator does not know is held by name with no keyframes.
     */
    public void run(String animationName, AzPlayBehavior playBehavior) {
        AzPlayBehavior behavior = playBehavior == null ? AzPlayBehaviors.PLAY_ONCE : playBehavior;
        if (currentAnimation != null && !stateMachine.isStopped()
                && currentAnimation.animation().name().equals(animationName)
                && currentAnimation.playBehavior() == behavior) {
            return;
        }
        animationQueue.clear();
        start(new AzQueuedAnimation(lookup(animationName), behavior));
    }

    /** Queues an animation to play after the current one ends. */
    public void queue(String animationName, AzPlayBehavior playBehavior) {
        AzQueuedAnimation queued = new AzQueuedAnimation(lookup(animationName),
                playBehavior == null ? AzPlayBehaviors.PLAY_ONCE : playBehavior);
        if (currentAnimation == null) {
            start(queued);
        } else {
            animationQueue.add(queued);
        }
    }

    /** Stops and forgets the current and queued animations. */
    public void cancel() {
        animationQueue.clear();
        currentAnimation = null;
        boneAnimationQueueCache.clear();
        stateMachine.setState(State.STOPPED);
    }

    private AzBakedAnimation lookup(String animationName) {
        AzAnimationContext<T> context = animator.context();
        AzBakedAnimation found = null;
        if (context.animatable() != null) {
            found = animator.getAnimation(context.animatable(), animationName);
        }
        return found != null ? found : new AzBakedAnimation(animationName, 0, new AzBoneAnimation[0]);
    }

    private void start(AzQueuedAnimation queued) {
        currentAnimation = queued;
        stateMachine.setState(animationProperties.transitionLength() > 0 ? State.TRANSITIONING : State.PLAYING);
        timer.reset();
        lastSampledTick = timer.getAdjustedTick();
    }

    /** Advances this controller to the animator's current time and poses the model's bones. */
    public void update(AzBakedModel model, Set<AzBone> driven) {
        boneAnimationQueueCache.clear();
        if (currentAnimation == null) {
            AzQueuedAnimation next = animationQueue.poll();
            if (next == null) {
                stateMachine.setState(State.STOPPED);
                return;
            }
            start(next);
        }
        if (stateMachine.isPaused()) {
            return;
        }
        timer.update();
        double tick = timer.getAdjustedTick();
        AzBakedAnimation animation = currentAnimation.animation();

        if (stateMachine.isTransitioning()) {
            float length = animationProperties.transitionLength();
            double progress = length <= 0 ? 1 : Math.min(1, tick / length);
            pose(model, animation, 0, progress, driven);
            if (progress >= 1) {
                stateMachine.setState(State.PLAYING);
                timer.reset();
                lastSampledTick = timer.getAdjustedTick();
            }
            return;
        }

        double length = animation.length();
        if (tick >= length || tick < 0) {
            AzPlayBehavior behavior = currentAnimation.playBehavior();
            if (behavior == AzPlayBehaviors.LOOP && length > 0) {
                double wrapped = tick % length;
                if (wrapped < 0) wrapped += length;
                fireSounds(lastSampledTick, length);
                lastSampledTick = -1;
                timer.setAdjustedTick(wrapped);
                tick = wrapped;
            } else if (behavior == AzPlayBehaviors.HOLD_ON_LAST_FRAME || (behavior == AzPlayBehaviors.LOOP)) {
                tick = Math.max(0, Math.min(length, tick));
            } else if (tick >= length) {
                fireSounds(lastSampledTick, length);
                pose(model, animation, length, 1, driven);
                AzQueuedAnimation next = animationQueue.poll();
                if (next != null) {
                    start(next);
                } else {
                    currentAnimation = null;
                    stateMachine.setState(State.STOPPED);
                }
                return;
            } else {
                tick = 0;
            }
        }
        fireSounds(lastSampledTick, tick);
        lastSampledTick = tick;
        pose(model, animation, tick, 1, driven);
    }

    private void fireSounds(double after, double upTo) {
        if (currentAnimation == null || keyframeCallbacks == null) return;
        Consumer<AzKeyframeCallbacks.SoundEvent<T>> handler = keyframeCallbacks.soundKeyframeHandler();
        if (handler == null) return;
        for (SoundKeyframeData data : currentAnimation.animation().soundKeyframes()) {
            if (data.getStartTick() > after && data.getStartTick() <= upTo) {
                handler.accept(new AzKeyframeCallbacks.SoundEvent<>(animator.context().animatable(), upTo, data));
            }
        }
    }

    /** Writes the animation's values at {@code tick} onto the bones, blended in by {@code share}. */
    private void pose(AzBakedModel model, AzBakedAnimation animation, double tick, double share, Set<AzBone> driven) {
        if (model == null) return;
        float w = (float) (weight * share);
        for (AzBoneAnimation track : animation.boneAnimations()) {
            AzBone bone = model.getBoneOrNull(track.boneName());
            if (bone == null || (boneMask != null && !boneMask.test(track.boneName()))) continue;
            boneAnimationQueueCache.put(track.boneName(), track);
            driven.add(bone);
            AzBoneSnapshot rest = bone.getInitialAzSnapshot();
            boolean additive = blendMode == AzBlendMode.ADDITIVE;
            AzKeyframeStack<AzKeyframe<IValue>> rot = track.rotationKeyframes();
            if (!rot.xKeyframes().isEmpty() || !rot.yKeyframes().isEmpty() || !rot.zKeyframes().isEmpty()) {
                bone.setRotX(blend(bone.getRotX(), rest.getRotX(), sample(rot.xKeyframes(), tick, true, true), w, additive));
                bone.setRotY(blend(bone.getRotY(), rest.getRotY(), sample(rot.yKeyframes(), tick, true, true), w, additive));
                bone.setRotZ(blend(bone.getRotZ(), rest.getRotZ(), sample(rot.zKeyframes(), tick, true, false), w, additive));
            }
            AzKeyframeStack<AzKeyframe<IValue>> pos = track.positionKeyframes();
            if (!pos.xKeyframes().isEmpty() || !pos.yKeyframes().isEmpty() || !pos.zKeyframes().isEmpty()) {
                bone.setPosX(blend(bone.getPosX(), rest.getOffsetX(), sample(pos.xKeyframes(), tick, false, false), w, additive));
                bone.setPosY(blend(bone.getPosY(), rest.getOffsetY(), sample(pos.yKeyframes(), tick, false, false), w, additive));
                bone.setPosZ(blend(bone.getPosZ(), rest.getOffsetZ(), sample(pos.zKeyframes(), tick, false, false), w, additive));
            }
            AzKeyframeStack<AzKeyframe<IValue>> scale = track.scaleKeyframes();
            if (!scale.xKeyframes().isEmpty() || !scale.yKeyframes().isEmpty() || !scale.zKeyframes().isEmpty()) {
                bone.setScaleX(scale(bone.getScaleX(), sampleScale(scale.xKeyframes(), tick), w, additive));
                bone.setScaleY(scale(bone.getScaleY(), sampleScale(scale.yKeyframes(), tick), w, additive));
                bone.setScaleZ(scale(bone.getScaleZ(), sampleScale(scale.zKeyframes(), tick), w, additive));
            }
        }
    }

    private static float blend(float current, float rest, double value, float w, boolean additive) {
        if (additive) return (float) (current + value * w);
        float target = (float) (rest + value);
        return w >= 1 ? target : current + (target - current) * w;
    }

    private static float scale(float current, double value, float w, boolean additive) {
        if (additive) return (float) (current * (1 + (value - 1) * w));
        return w >= 1 ? (float) value : (float) (current + (value - current) * w);
    }

    private static double sampleScale(List<AzKeyframe<IValue>> frames, double tick) {
        return frames.isEmpty() ? 1 : sample(frames, tick, false, false);
    }

    /**
     * The channel's value at {@code tick}. Rotation expressions are read in degrees and turned into
     * radians (X and Y negated); constants are taken as already converted.
     */
    private static double sample(List<AzKeyframe<IValue>> frames, double tick, boolean rotation, boolean negate) {
        if (frames.isEmpty()) return 0;
        double start = 0;
        AzKeyframe<IValue> frame = frames.get(frames.size() - 1);
        double inFrame = frame.length();
        for (AzKeyframe<IValue> candidate : frames) {
            if (tick < start + candidate.length()) {
                frame = candidate;
                inFrame = tick - start;
                break;
            }
            start += candidate.length();
        }
        double from = read(frame.startValue(), rotation, negate);
        double to = read(frame.endValue(), rotation, negate);
        AzEasingType easing = frame.easingType();
        if (easing == null || frame.length() <= 0) return to;
        return easing.apply(new AzAnimationPoint(frame, Math.max(0, inFrame), frame.length(), from, to));
    }

    private static double read(IValue value, boolean rotation, boolean negate) {
        double v = value.get();
        if (rotation && !(value instanceof Constant)) {
            v = Math.toRadians(v);
            if (negate) v = -v;
        }
        return v;
    }

    public static class Builder<T> {
        private final AzAnimator<?, T> animator;
        private final String name;
        private AzKeyframeCallbacks<T> keyframeCallbacks = AzKeyframeCallbacks.noop();
        private AzAnimationProperties properties = AzAnimationProperties.DEFAULT;

        private Builder(AzAnimator<?, T> animator, String name) {
            this.animator = animator;
            this.name = name;
        }

        public Builder<T> setKeyframeCallbacks(AzKeyframeCallbacks<T> callbacks) {
            this.keyframeCallbacks = callbacks == null ? AzKeyframeCallbacks.noop() : callbacks;
            return this;
        }

        public Builder<T> setTransitionLength(float ticks) {
            this.properties = properties.withTransitionLength(ticks);
            return this;
        }

        public Builder<T> setEasingType(AzEasingType easingType) {
            this.properties = properties.withEasingType(easingType);
            return this;
        }

        public Builder<T> setAnimationSpeed(double speed) {
            this.properties = properties.withAnimationSpeed(speed);
            return this;
        }

        public Builder<T> setStartTickOffset(double offset) {
            this.properties = properties.withStartTickOffset(offset);
            return this;
        }

        public AzAnimationController<T> build() {
            return new AzAnimationController<>(this);
        }
    }
}
