package net.lannefen.liberanimalium.ride.render;

/**
 * The rider's frame clock: the tick delta the springs step on and the ticks spent mounted.
 * <p>
 * {@link #frame(double, long)} reports a fresh mount on the first frame or after a long real-time gap, so callers can
 * start the rider over with the springs at rest. {@code t} is the rider's time in partial ticks.
 */
public final class RiderClock {
    /** A real-time gap longer than this between frames counts as a fresh mount. */
    static final long FRESH_GAP_NANOS = 250_000_000L;

    private boolean started;
    private double lastT;
    private long lastNanos;
    private double dtTicks;
    private double mountedTicks;

    /** Step the clock one frame; returns true when this frame starts a fresh mount. */
    public boolean frame(double t, long nanos) {
        // A fresh mount is the first frame or a real-time gap over 0.25 s.
        boolean fresh = !started || nanos - lastNanos > FRESH_GAP_NANOS;
        if (fresh) {
            restart(t, nanos);
            return true;
        }
        // Clamp the step to at most 5 ticks; time going backwards counts as none.
        dtTicks = t > lastT ? Math.min(t - lastT, 5.0) : 0.0;
        mountedTicks += dtTicks;
        // lastT follows t even when it goes backwards, so the next step measures from the lower
        // value.
        lastT = t;
        lastNanos = nanos;
        return false;
    }

    /** Start over at this frame. */
    public void restart(double t, long nanos) {
        started = true;
        lastT = t;
        lastNanos = nanos;
        dtTicks = 0.0;
        mountedTicks = 0.0;
    }

    /** This frame's tick delta; 0 on the frame that starts a mount. */
    public double dtTicks() { return dtTicks; }

    /** Ticks stepped since the mount started. */
    public double mountedTicks() { return mountedTicks; }
}
