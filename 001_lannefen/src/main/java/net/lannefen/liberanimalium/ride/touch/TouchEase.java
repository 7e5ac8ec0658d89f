/*
 * Keeps one eased weight per player UUID. step() runs each frame from the first-person hand
 * renderer, while weight() and kind() let other code read the stored result. An entry is created
 * only once a gesture starts, and removed once the gesture is NONE and the weight falls below
 * EASED_OUT. kind therefore keeps the last real gesture throughout the fade-out.
 */
package net.lannefen.liberanimalium.ride.touch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lannefen.liberanimalium.anim.rig.DampedSpring;
import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.ride.render.RiderClock;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Eases each player's touch gesture in and out over a damped spring, remembering
 * the last gesture while it fades out.
 */
public final class TouchEase {

    private TouchEase() {}

    private static final class Eased {
        final DampedSpring weight = new DampedSpring();
        final RiderClock clock = new RiderClock();
        TouchState.Gesture kind = TouchState.Gesture.NONE;
        float now;
    }

    private static final Map<UUID, Eased> EASED = new HashMap<>();

    /** Advances the player's gesture weight and returns it, 0 to 1. */
    public static float step(final Player player, final float partialTick) {
        final TouchState.Gesture held = TouchState.of(player);
        Eased e = EASED.get(player.getUUID());
        if (e == null) {
            // An idle player with no entry costs nothing and reads 0.
            if (held == TouchState.Gesture.NONE) return 0.0F;
            e = new Eased();
            EASED.put(player.getUUID(), e);
        }
        // NONE never overwrites kind, so a fading arm keeps drawing its last gesture.
        if (held != TouchState.Gesture.NONE) e.kind = held;

        e.clock.frame(player.tickCount + partialTick, System.nanoTime());
        // The frame delta in ticks is divided by 20 to give seconds. The spring target is 1 while
        // a gesture is held and 0 otherwise.
        e.weight.step(held == TouchState.Gesture.NONE ? 0.0 : 1.0,
                e.clock.dtTicks() / 20.0, TouchTuning.TOUCH_EASE_HZ, 1.0, 0.0);
        e.now = Mth.clamp((float) e.weight.value(), 0.0F, 1.0F);

        if (held == TouchState.Gesture.NONE && e.now < TouchTuning.EASED_OUT) {
            EASED.remove(player.getUUID());
            return 0.0F;
        }
        return e.now;
    }

    public static float weight(final UUID player) {
        final Eased e = EASED.get(player);
        return e == null ? 0.0F : e.now;
    }

    public static TouchState.Gesture kind(final UUID player) {
        final Eased e = EASED.get(player);
        return e == null ? TouchState.Gesture.NONE : e.kind;
    }

    public static void clear() {
        EASED.clear();
    }
}
