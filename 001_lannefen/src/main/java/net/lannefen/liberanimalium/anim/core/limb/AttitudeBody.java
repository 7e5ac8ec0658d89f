package net.lannefen.liberanimalium.anim.core.limb;

/**
 * What the attitude solver reads off the body it tilts, and the one thing it writes back
 * ({@link #holdNose}). The host supplies it, so the solver needs no game classes.
 */
public interface AttitudeBody {

    /** The body's tick count; only for bodies with a host entity. */
    int tick();

    /** The tick count, or {@code fallback} for a body without a host entity. */
    int tickOr(int fallback);

    /** Where the body stands this frame, or null when it has no footing. */
    Stand stand();

    /** Identifies the footing, so a changed footing restarts the solve. */
    Object footingKey();

    double x();

    double y();

    double z();

    /** Whether the body walks on its own feet now. */
    boolean onFeet();

    /** Whether it rides a player's shoulder. */
    boolean onShoulder();

    /** Whether it flies under another instance's control. */
    boolean flownElsewhere();

    /** Sets the body's pitch (degrees), current and previous. */
    void holdNose(float degrees);

    /** The body's box width, in blocks. */
    double boxWidth();

    boolean hopping();

    /** Whether a fall is caught (fliers out of water). */
    boolean catchesFalls();

    /** The walking rig's gait, {@link LegGait#NONE} without one. */
    LegGait gait();

    /** Starts the probe timing; returns the start mark. */
    long clockStart();

    void clockEnd(long start);
}
