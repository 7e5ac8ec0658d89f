/*
 * Fixed tuning constants for touch gestures; the class has no instances.
 */
package net.lannefen.liberanimalium.ride.touch;

public final class TouchTuning {

    public static final double TOUCH_EASE_HZ    = 2.5;

    /**
     * Released gestures whose eased weight falls below this are dropped by TouchEase.
     */
    public static final float EASED_OUT = 0.01f;

    public static final double GRIP_EASE_HZ     = 2.0;

    public static final double SWAY_HZ          = 2.2;
    public static final double SWAY_DAMPING     = 0.55;
    public static final double SWAY_GAIN        = 0.9;
    public static final double SWAY_LIMIT       = 0.12;

    public static final float OFF_HAND_DROP     = 0.8f;

    private TouchTuning() {}
}
