package net.lannefen.liberanimalium.fauna.core;

/**
 * Fauna's own scalar constants under published names.
 */
public final class FaunaTuning {

    private FaunaTuning() {}

    /** Sense, think and reservoir cadences, in ticks. */
    public static final int SENSE_PERIOD = 20;

    /**
     * Near players the thinking phases run every second tick; in the far band, every eighth.
     */
    public static final int THINK_PERIOD = 2;

    /**
     * Equal to SENSE_PERIOD and to the ticker's stagger modulus of 20, so sense and reservoir work
     * share ticks.
     */
    public static final int RESERVOIR_PERIOD = 20;

    /** The far-think band's distance line and its fraction of simulation range. */
    public static final double FAR_THINK_DISTANCE = 48.0;

    /**
     * The far line is the larger of the two, e.g. a simulation range of 128 gives 64.
     */
    public static final double FAR_THINK_FRACTION = 0.5;

    /** Think period in the far band, in place of {@link #THINK_PERIOD}. */
    public static final int FAR_THINK_PERIOD = 8;

    /** Retry spacing for landing, in ticks. */
    public static final int LANDING_RETRY_TICKS = 10;

    /** Range of a pinned route. */
    public static final double ROUTE_PIN_RANGE = 192.0;

    /** Forced-route duration, in ticks. */
    public static final long FORCED_ROUTE_TICKS = 1536L;

    /** Forced-pose duration, in ticks. */
    public static final long FORCED_POSE_TICKS = 1536L;

    /** The grace an arrival is read over, in ticks. */
    public static final long SETTLED_GRACE_TICKS = 20L;

    /** Terminal fly-on distance. */
    public static final double FLY_ON_REACH = 0.5;

    /** Descent glide run scalar. */
    public static final double DESCENT_GLIDE_RUN = 1.25;

    /** Share of the run a glide holds flight. */
    public static final double GLIDE_HOLD_SHARE = 0.5;

    /** Gaze regard per family. */
    public static final float REGARD_BRISTLE = 0.7F;

    public static final float REGARD_STALK = 0.8F;

    public static final float REGARD_PLAY = 0.8F;

    public static final float REGARD_KIN = 0.5F;

}
