package net.lannefen.liberanimalium.chassis;

import java.util.Random;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.clip.ClipPlayer;
import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.Track;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;

public class FaunaDispatcher {

    private final FaunaBase body;
    private int blinkTimer;

    public FaunaDispatcher(FaunaBase body) {
        this.body = body;
        // Starts at 100 to 400 ticks inclusive, since nextInt(301) yields 0 to 300. This uses its
        // own Random, not the body's.
        this.blinkTimer = 100 + new Random().nextInt(301);
    }

    /**
     * Hard-stop an animation layer by controller name. Does nothing when the body has no
     * clip player or no such layer.
     */
    public void cancelSlot(String controllerName) {
        ClipPlayer player = FaunaAnimator.playerOf(body);
        ClipPlayer.Layer layer = player == null ? null : player.layer(controllerName);
        if (layer != null) layer.cancel();
    }

    /**
     * Whether this body's clip file carries a clip under the given name.
     */
    public boolean hasAnimation(String fullClipName) {
        FaunaAnimator<?> animator = body.getAnimatorOrNull();
        return animator != null && animator.clipFor(body, fullClipName) != null;
    }

    /**
     * Whether the named clip has a track for at least one bone the predicate selects.
     * False when there is no animator, the clip is absent, or it carries no such track.
     */
    public boolean clipKeys(String fullClipName, Predicate<String> bone) {
        FaunaAnimator<?> animator = body.getAnimatorOrNull();
        if (animator == null) return false;
        Clip clip = animator.clipFor(body, fullClipName);
        if (clip == null) return false;
        // Stops at the first track whose bone the predicate accepts.
        for (Track track : clip.tracks())
            if (bone.test(track.bone())) return true;
        return false;
    }

    /**
     * True once the body has an animator.
     */
    public boolean ready() {
        return body.getAnimatorOrNull() != null;
    }

    /**
     * Random blink timer, server side only. When it runs out it is reset and, unless the
     * body is sleeping or incapacitated, a blink expression is played.
     */
    public void tickBlink() {
        // Client instances never count down, so blinks start only on the server.
        if (body.level().isClientSide()) return;
        if (blinkTimer > 0) {
            blinkTimer--;
        } else {
            // A timer set to 100 fires on the 101st call, because the reset happens on the call
            // after it reaches 0.
            blinkTimer = 100 + body.getRandom().nextInt(301);
            // The timer resets even when the blink is skipped, so a sleeping body just waits
            // another full interval.
            if (!body.hasFaunaPose(PoseFlag.SLEEPING) && !body.getSyncedIsIncapacitated()) {
                body.express(ExpressionKey.body(ExpressionKey.Body.BLINK));
            }
        }
    }
}
