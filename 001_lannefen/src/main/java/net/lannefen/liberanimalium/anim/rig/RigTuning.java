package net.lannefen.liberanimalium.anim.rig;

/**
 * Shared tuning constants for the rig runtime.
 */
public final class RigTuning {

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private RigTuning() {}

    /** Damp on head gaze when ridden on the ground. */
    public static final double RIDDEN_GROUND_GAZE_DAMP = 0.8;

    /** Speed threshold for gaze damping while ridden. */
    public static final double RIDDEN_GAZE_FULL_SPEED = 0.1;

    /** Gaze rate while ridden. */
    public static final double RIDDEN_GAZE_RATE = 0.15;

    // LOD distance bands (blocks)
    public static final double LOD_FULL_BLOCKS = 32.0;
    /**
     * The bands double outward: 32, 64, then 128 blocks. Keep them ascending.
     */
    public static final double LOD_HALF_BLOCKS = 64.0;
    public static final double LOD_QUARTER_BLOCKS = 128.0;
    public static final double LOD_BAND_BLOCKS = 4.0;

    /** Minimum ticks between wing velocity updates. */
    public static final int WING_VELOCITY_GAP_TICKS = 5;

    /** Ticks an entity must be offscreen before it is treated as offscreen for rendering. */
    public static final int OFFSCREEN_RENDER_TICKS = 3;
}
