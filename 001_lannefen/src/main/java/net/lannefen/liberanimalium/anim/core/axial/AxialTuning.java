package net.lannefen.liberanimalium.anim.core.axial;

/**
 * <h2>The simulation's own tuning.</h2>
 *
 * <p>Fixed constants every chain of every species runs under; they are not read from a species file.
 */
public final class AxialTuning {

    /**
     * Holds constants only, so no instance is ever made.
     */
    private AxialTuning() {}

    /**
     * These values are shared, so changing one changes every chain of every species.
     */
    public static final double GRAVITY = 0.08;
    public static final double TELEPORT = 6.0;
    public static final double SLEEP_MOTION = 0.002;
    public static final int SLEEP_TICKS = 10;
    public static final double CONTACT_SLOP = 0.01;
    public static final double CONTACT_KEEP_DEG = 3.0;
    public static final double ABSOLUTE_CAP_FACTOR = 2.0;
    public static final double NECK_UP_BIAS = 0.5;
    public static final double TERMINAL_SPEED = 0.6;

    public static final double TURN_MAX_DEG = 40.0;

    public static final double FLOW_RATE = 0.3;
    public static final double PROBE_DOWN = 1.0;
    public static final double MUSCLE_RATE = 0.1;
    public static final double SLEEP_EASE_TICKS = 8.0;
}
