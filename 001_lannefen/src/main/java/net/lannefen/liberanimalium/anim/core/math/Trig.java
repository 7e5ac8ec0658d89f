/*
 * Forwards degree wrapping to GameMath, so double and float angles share one wrap rule and range.
 */
package net.lannefen.liberanimalium.anim.core.math;

/** Angle helpers. */
public final class Trig {

    private Trig() {}

    /** Degrees wrapped into [-180, 180). */
    public static double wrapDegrees(double degrees) {
        return GameMath.wrapDegrees(degrees);
    }

    public static float wrapDegrees(float degrees) {
        return GameMath.wrapDegrees(degrees);
    }
}
