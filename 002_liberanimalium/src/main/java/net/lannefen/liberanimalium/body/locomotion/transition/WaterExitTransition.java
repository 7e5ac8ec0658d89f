/*
 * Acts as a zero-length TransitionPrimitive for leaving water. It holds no state, so it adds only
 * its animation signal and a SWIM fallback.
 */
package net.lannefen.liberanimalium.body.locomotion.transition;

import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/** Water-exit transition: requires a body that can walk and completes on its first tick. */
public class WaterExitTransition implements TransitionPrimitive {

    @Override
    public boolean precondition(final FaunaBase body) {
        // The gate is on WALK rather than SWIM, the reverse of the water-entry check.
        return body.profile().hasMode(LocomotionMode.WALK);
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
        return "WATER_EXIT";
    }

    @Override
    public LocomotionMode fallbackMode() {
        return LocomotionMode.SWIM;
    }
}
