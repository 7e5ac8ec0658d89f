package net.lannefen.liberanimalium.anim.rig;

/**
 * Easing helpers for the rig's parametric state: a rate-limited step toward a target, and the fraction for an
 * exponential lag. With smoothing off a step lands on its target at once.
 */
public final class Ease {
    private Ease() {
    }

    /**
     * Move toward the target by rate of the gap, the move capped at maxStep either way.
     * A NaN target keeps the state; a NaN state takes the target.
     */
    public static double step(double state, double target, double rate, double maxStep) {
        return step(state, target, rate, maxStep, maxStep);
    }

    /**
     * As {@link #step(double, double, double, double)}, with separate caps for rising and falling.
     */
    public static double step(double state, double target, double rate, double maxRise, double maxFall) {
        if (Double.isNaN(target)) return state;
        if (Double.isNaN(state)) return target;
        // The NaN checks come first, so a NaN target keeps the state even with smoothing off.
        if (!Smoothing.on) return target;
        // For example, gap 8 at rate 0.25 is a move of 2, which becomes 1 under a maxRise of 1. A
        // falling move is capped at -maxFall.
        double move = (target - state) * rate;
        if (move > maxRise) move = maxRise;
        else if (move < -maxFall) move = -maxFall;
        return state + move;
    }

    /**
     * The easing fraction for an exponential lag at this frame time: advance by (1 - e^(-dt/tau)) of the gap,
     * so the lag time constant tau holds across framerates.
     */
    public static double lag(double dt, double tau) {
        // dt 0.05 with tau 0.1 gives 1 - e^-0.5, about 0.39. A tau of 0 with positive dt gives 1,
        // a snap.
        return 1.0 - Math.exp(-dt / tau);
    }

    public static float lag(float dt, float tau) {
        // The exponential is taken in double and narrowed afterwards.
        return 1.0f - (float) Math.exp(-dt / tau);
    }
}
