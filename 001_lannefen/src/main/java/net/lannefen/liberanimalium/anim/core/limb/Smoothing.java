package net.lannefen.liberanimalium.anim.core.limb;

/**
 * Master switch for the eased kinematics of {@link MotionTrack}: off makes the velocity and
 * acceleration follow the raw differences almost at once.
 *
 * <p>A plain {@code volatile} so a change made on one thread is seen by the others.
 */
public final class Smoothing {

    /**
     * The class is only a holder for the static flag.
     */
    private Smoothing() {}

    /** On by default. */
    public static volatile boolean on = true;
}
