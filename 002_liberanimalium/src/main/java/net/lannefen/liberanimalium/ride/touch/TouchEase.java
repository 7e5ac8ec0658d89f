/*
 * Eases each player's touch gesture weight toward 1 while a gesture is held and toward 0 after
 * release, with a per-player damped spring driven by that player's frame time. step advances and
 * returns the weight; weight and kind only read what the last step stored.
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

public final class TouchEase {

    private TouchEase() {}

    private static final class Eased {
        final DampedSpring weight = new DampedSpring();
        final RiderClock clock = new RiderClock();
        TouchState.Gesture kind = TouchState.Gesture.NONE;
        float now;
    }

    private static final Map<UUID, Eased> EASED = new HashMap<>();

    public static float step(final Player player, final float partialTick) {

        final TouchState.Gesture held = TouchState.of(player);
        Eased eased = EASED.get(player.getUUID());
        if (eased == null) {
            // Players with no gesture get no entry until one starts.
            if (held == TouchState.Gesture.NONE) return 0.0f;
            eased = new Eased();
            EASED.put(player.getUUID(), eased);
        }

        // The last held gesture is kept after release so the ease-out still knows which one to
        // draw.
        if (held != TouchState.Gesture.NONE) eased.kind = held;

        eased.clock.frame(player.tickCount + partialTick, System.nanoTime());
        // Dividing by 20 turns the clock's tick delta into seconds at Minecraft's 20 ticks per
        // second.
        eased.weight.step(held == TouchState.Gesture.NONE ? 0.0 : 1.0,
            eased.clock.dtTicks() / 20.0, TouchTuning.TOUCH_EASE_HZ, 1.0, 0.0);
        eased.now = Mth.clamp((float) eased.weight.value(), 0.0f, 1.0f);

        // Once released and nearly at rest the entry is dropped, so later reads give 0 and NONE.
        if (held == TouchState.Gesture.NONE && eased.now < TouchTuning.EASED_OUT) {
            EASED.remove(player.getUUID());
            return 0.0f;
        }
        return eased.now;
    }

    public static float weight(final UUID player) {
        final Eased eased = EASED.get(player);
        return eased == null ? 0.0f : eased.now;
    }

    public static TouchState.Gesture kind(final UUID player) {
        final Eased eased = EASED.get(player);
        return eased == null ? TouchState.Gesture.NONE : eased.kind;
    }

    public static void clear() {
        EASED.clear();
    }
}
