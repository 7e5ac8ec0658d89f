package net.lannefen.liberanimalium.chassis;

import java.util.Random;
import java.util.function.Predicate;

import mod.azure.azurelib.common.animation.controller.keyframe.AzBoneAnimation;
import mod.azure.azurelib.common.animation.dispatch.command.AzCommand;
import mod.azure.azurelib.common.animation.impl.AzEntityAnimator;
import mod.azure.azurelib.common.animation.primitive.AzBakedAnimation;

import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;

/**
 * Entity-context animation primitives: controller cancels, clip lookups on
 * the bound animator, and the blink timer.
 */
public class FaunaDispatcher {

    private final FaunaBase body;
    /**
     * nextInt(301) yields 0..300, so the first blink waits 100 to 400 ticks.
     */
    private int blinkTimer = 100 + new Random().nextInt(301);

    public FaunaDispatcher(FaunaBase body) {
        this.body = body;
    }

    /** Fire a cancel for an AzCommand slot. */
    public void cancelSlot(String controllerName) {
        AzCommand cmd = AzCommand.controllerBuilder()
                .cancel(controllerName)
                .build();
        cmd.sendForEntity(body);
    }

    /** Resolve a clip name against the entity's currently-bound animator. */
    @SuppressWarnings("unchecked")
    public boolean hasAnimation(String fullClipName) {
        // Null until an animator is bound, which reads as no clip.
        AzEntityAnimator<FaunaBase> anim = (AzEntityAnimator) body.getAnimatorOrNull();
        if (anim == null) return false;
        return anim.getAnimation(body, fullClipName) != null;
    }

    /** True if this clip's channel list names a bone matching `bone` — lets a caller skip a command that would drive nothing. */
    @SuppressWarnings("unchecked")
    public boolean clipKeys(String fullClipName, java.util.function.Predicate<String> bone) {
        AzEntityAnimator<FaunaBase> anim = (AzEntityAnimator) body.getAnimatorOrNull();
        if (anim == null) return false;
        AzBakedAnimation clip = anim.getAnimation(body, fullClipName);
        if (clip == null) return false;
        // Only bone names are tested, not whether a bone's channels carry keyframes.
        for (AzBoneAnimation b : clip.boneAnimations()) {
            if (bone.test(b.boneName())) return true;
        }
        return false;
    }

    /** True once the AzureLib animator has bound its model context for this entity. */
    public boolean ready() {
        if (body.getAnimatorOrNull() == null) return false;
        // The animator counts as ready only once its context holds the animatable.
        return ((AzEntityAnimator) body.getAnimatorOrNull())
                .context().animatable() != null;
    }

    /** Fires the {@link ExpressionKey.Body#BLINK} expression every 100-400 ticks. Server-side only. */
    public void tickBlink() {
        // The client never touches the timer, so only the server counts down.
        if (body.level().isClientSide()) return;
        if (blinkTimer > 0) {
            blinkTimer--;
            return;
        }
        // Re-armed before the sleep check. A sleeping or incapacitated body skips that blink and
        // waits a full new interval of 100 to 400 ticks.
        blinkTimer = 100 + body.getRandom().nextInt(301);
        // No blinking while asleep or incapacitated.
        if (body.hasFaunaPose(PoseFlag.SLEEPING)
                || body.getSyncedIsIncapacitated()) return;
        body.express(ExpressionKey.body(ExpressionKey.Body.BLINK));
    }
}
