package net.lannefen.liberanimalium.util;

/**
 * Quantization steps for synced values, kept in one place so every writer
 * rounds with the same resolution.
 */
public final class Quantum {

    /** Speed resolution. */
    public static final float SPEED = 0.005f;
    /** Angle resolution: tenths of a degree. */
    public static final float DEGREES = 0.1f;
    public static final float UNIT = 0.005f;
    public static final float STORE = 0.5f;
    /** Ticks between growth syncs. */
    public static final int GROWTH_SYNC_TICKS = 20;

    private Quantum() {}

    /** Round {@code v} to the nearest multiple of {@code quantum}. */
    public static float step(float v, float quantum) {
        // For example, step(0.0123f, 0.005f) rounds 2.46 to 2, giving about 0.01. The float
        // product may not be an exact multiple, and Math.round saturates on very large ratios.
        return Math.round(v / quantum) * quantum;
    }
}
