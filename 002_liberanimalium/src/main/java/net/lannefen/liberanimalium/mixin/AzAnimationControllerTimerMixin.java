package net.lannefen.liberanimalium.mixin;

import mod.azure.azurelib.common.animation.controller.AzAnimationController;
import mod.azure.azurelib.common.animation.controller.AzAnimationControllerTimer;
import mod.azure.azurelib.common.animation.controller.state.machine.AzAnimationControllerStateMachine;
import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehaviors;
import mod.azure.azurelib.common.animation.primitive.AzQueuedAnimation;
import mod.azure.azurelib.common.animation.property.AzAnimationProperties;

import net.lannefen.liberanimalium.chassis.FaunaBase;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes a negative animation speed actually play backwards and, for a looping animation that
 * runs past its start, wrap around to the other end.
 *
 * <p>Scoped by the context's animatable so only {@link FaunaBase} animations are affected.</p>
 */
@Mixin(value = AzAnimationControllerTimer.class, remap = false)
public class AzAnimationControllerTimerMixin {

    @Shadow
    private double adjustedTick;

    @Shadow
    @Final
    private AzAnimationController<?> animationController;

    @Unique
    private double liberanimalium$lastAnimTime;

    @Unique
    private boolean liberanimalium$ours() {
        // Only FaunaBase animatables get the speed-integrating timer. Everything else keeps
        // AzureLib's own update.
        return ((AzAnimationControllerStateMachine.Context) (Object) this.animationController.stateMachine()
                .getContext())
                .animationContext().animatable() instanceof FaunaBase;
    }

    /**
     * Replaces {@code update()}: honours the freeze offset, then advances the tick by the elapsed
     * animation time scaled by {@code animationSpeed} so a negative speed reverses. During a
     * transition the speed is taken as positive.
     */
    @Inject(method = "update()V", at = @At("HEAD"), cancellable = true)
    private void liberanimalium$integrateSpeed(CallbackInfo ci) {
        if (!this.liberanimalium$ours()) {
            return;
        }
        AzAnimationProperties props = this.animationController.animationProperties();
        double animTime = ((AzAnimationControllerStateMachine.Context) (Object) this.animationController.stateMachine()
                .getContext())
                .animationContext().timer().getAnimTime();
        double freezeTick = this.animationController.effectiveFreezeTickOffset();

        // While frozen the tick is clamped and the time reference kept current, so unfreezing does
        // not jump by the frozen time.
        if (freezeTick > 0 && this.adjustedTick >= freezeTick) {
            this.adjustedTick = freezeTick;
            this.liberanimalium$lastAnimTime = animTime;
            ci.cancel();
            return;
        }

        double delta = animTime - this.liberanimalium$lastAnimTime;
        // Animation time running backwards counts as no time passed.
        if (delta < 0) {
            delta = 0;
        }

        double speed = props.animationSpeed();
        AzAnimationControllerStateMachine<?> machine = this.animationController.stateMachine();
        if (machine.isTransitioning()) {
            speed = Math.abs(speed);
        }
        // Integrating speed × elapsed time lets a negative speed run the tick backwards. For
        // example, speed −0.5 over 4 ticks lowers it by 2.
        this.adjustedTick += speed * delta;

        if (this.adjustedTick < 0 && !machine.isTransitioning()) {
            AzQueuedAnimation current = this.animationController.currentAnimation();
            double length = current == null ? 0.0 : current.animation().length();
            if (current != null && length > 0 && current.playBehavior() == AzPlayBehaviors.LOOP) {
                // Java's % keeps the dividend's sign. Tick −3 with length 20 gives −3 + 20 = 17,
                // and −23 also gives 17. Exactly −20 gives 20, the end.
                this.adjustedTick = this.adjustedTick % length + length;
            } else {
                // Non-looping animations, or ones with no length, stop at the start instead of
                // going negative.
                this.adjustedTick = 0;
            }
        }

        this.liberanimalium$lastAnimTime = animTime;
        // Cancelling skips AzureLib's own update, which would otherwise advance the tick a second
        // time.
        ci.cancel();
    }

    /**
     * Seeds the timer after {@code reset()} with the start offset scaled by the signed speed, and
     * restarts the elapsed-time reference.
     */
    @Inject(method = "reset()V", at = @At("TAIL"))
    private void liberanimalium$seedAfterReset(CallbackInfo ci) {
        if (!this.liberanimalium$ours()) {
            return;
        }
        AzAnimationProperties props = this.animationController.animationProperties();
        double animTime = ((AzAnimationControllerStateMachine.Context) (Object) this.animationController.stateMachine()
                .getContext())
                .animationContext().timer().getAnimTime();
        // Signed speed × offset, so speed −1 with offset 5 seeds −5. That is not wrapped until the
        // next update.
        this.adjustedTick = props.animationSpeed() * props.startTickOffset();
        this.liberanimalium$lastAnimTime = animTime;
    }
}
