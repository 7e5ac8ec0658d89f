package net.lannefen.liberanimalium.util;

/**
 * Fixed rounding steps, shared so that a value rounded in one place comes out the same everywhere else.
 */
public final class Quantum {
    private Quantum() {}

    public static final float SPEED = 1f / 200f;

    public static final float DEGREES = 0.1f;

    public static final float UNIT = 0.005f;

    public static final float STORE = 0.5f;

    /** Rounds {@code v} to the nearest multiple of {@code quantum}. {@code Math.round} breaks exact ties
     *  toward positive infinity. */
    public static float step(float v, float quantum) {
        // Math.round(float) returns an int, so quotients beyond int range clamp. For example,
        // step(0.26f, 0.1f) gives 3 × 0.1f.
        return Math.round(v / quantum) * quantum;
    }
}
