/*
 * Fixed tuning constants used by rider rendering code; the class has no instances.
 */
package net.lannefen.liberanimalium.ride.render;

public final class RiderTuning {

    /**
     * RiderRig moves positions down by this amount before rotating and back up after, so turns
     * pivot at this height.
     */
    public static final float HIP_Y_PX              = 12.0f;

    public static final float HEAD_YAW_MAX_DEG      = 85.0f;

    public static final float WAIST_TWIST_MAX_DEG   = 60.0f;

    public static final double ONE_G                = 0.08;

    public static final double FRESH_MOUNT_GAP_TICKS  = 5.0;
    public static final double MAX_SEAT_JUMP_BLOCKS   = 8.0;

    public static final float DEFAULT_BLEND_IN_TICKS  = 10.0f;
    public static final float DEFAULT_LOAD_SMOOTHING_TICKS = 1.5f;

    public static final double OFFSET_SMOOTHING_TICKS   = 0.25;
    public static final double BOB_AVERAGE_TICKS        = 20.0;

    private RiderTuning() {}
}
