/*
 * Acts as a zero-length TransitionPrimitive for entering water. It has no state to set up or
 * unwind, so it adds only its animation signal and a WALK fallback.
 */
package net.lannefen.liberanimalium.body.locomotion.transition;

import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/** Water-entry transition: requires a body that can swim and completes on its first tick. */
public class WaterEnterTransition implements TransitionPrimitive {

    @Override
    public boolean precondition(final FaunaBase body) {
        return body.profile().hasMode(LocomotionMode.SWIM);
    }

    @Override
    public void begin(final FaunaBase body) {
    }

    @Override
    public boolean tick(final FaunaBase body) {
        return true;
    }

    @Override
    public void interrupt(final FaunaBase body) {
    }

    @Override
    public String animSignal() {
        return "WATER_ENTER";
    }

    @Override
    public LocomotionMode fallbackMode() {
        // Falls back to WALK, unlike splash-down, which also leads into SWIM but falls back to
        // FLY.
        return LocomotionMode.WALK;
    }
}
