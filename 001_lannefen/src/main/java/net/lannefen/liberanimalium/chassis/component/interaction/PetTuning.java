package net.lannefen.liberanimalium.chassis.component.interaction;

/**
 * Tuning for the petting and held-out-hand gestures.
 */
public final class PetTuning {
    /** Lead-in ticks a hold counts as already held. */
    public static final int HOLD_TICKS = 10;

    /** Ticks between strokes while petting. */
    public static final int STROKE_TICKS = 60;

    /** Consecutive in-reach ticks per touch of a held-out hand. */
    public static final int HAND_TICKS = 4;

    /** Eye-to-hitbox reach, in blocks. */
    public static final double REACH = 6.0;

    /** Range of a held-out hand, in blocks. */
    public static final double HAND_RANGE = 32.0;

    /** Mark cadence, in ticks. */
    public static final int MARK_TICKS = 10;

    /** Look dot-product threshold. */
    public static final double LOOK_MARGIN = 0.5;

    /** Easing rate, per second. */
    public static final double LOCK_EASE_PER_SECOND = 8.0;

    /**
     * Holds constants and is never instantiated. PettingComponent repeats the 32-block range and
     * the 10-tick scan as its own literals rather than reading them from here.
     */
    private PetTuning() {}
}
