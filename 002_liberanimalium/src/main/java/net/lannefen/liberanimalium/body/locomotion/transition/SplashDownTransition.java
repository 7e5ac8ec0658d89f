/*
 * Acts as a zero-length TransitionPrimitive for the FLY-to-SWIM change. Begin and interrupt hold
 * no state, so the transition adds only its animation signal and its FLY fallback.
 */
package net.lannefen.liberanimalium.body.locomotion.transition;

import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * The FLY&rarr;SWIM transition: requires a body that can swim and completes on its first tick.
 */
public class SplashDownTransition implements TransitionPrimitive {

    @Override
    public boolean precondition(final FaunaBase body) {
        return body.profile().hasMode(LocomotionMode.SWIM);
    }

    @Override
    public void begin(final FaunaBase body) {
    }

    @Override
    public boolean tick(final FaunaBase body) {
        // Finishing at once leaves the physics and attitude drives with the interface defaults,
        // since ownsPhysics and ownsAttitude are not overridden.
        return true;
    }

    @Override
    public void interrupt(final FaunaBase body) {
    }

    @Override
    public String animSignal() {
        return "SPLASH_DOWN";
    }

    @Override
    public LocomotionMode fallbackMode() {
        return LocomotionMode.FLY;
    }
}
