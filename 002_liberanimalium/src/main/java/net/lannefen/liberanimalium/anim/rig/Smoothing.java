package net.lannefen.liberanimalium.anim.rig;

/**
 * Whether animation smoothing is on.
 */
public final class Smoothing {
    /**
     * Only the static flag lives here. It is volatile so a change on one thread is seen by the
     * others without a lock.
     */
    private Smoothing() {
    }

    /** On by default. */
    public static volatile boolean on = true;
}
