package net.lannefen.liberanimalium.fauna.move;

/**
 * Knobs for turning the chain of poses the search returns into a polyline, and for the
 * heuristics placed over it.
 */
public final class RibbonTuning {

    /**
     * Holds constants only. With AIM_BISECTIONS at 3, aiming precision is an eighth of the
     * interval.
     */
    private RibbonTuning() {}

    /** Turn angle (degrees) at which a corner counts as an L1 bend. */
    public static final double L1_TURN_DEGREES = 90.0;

    /** Samples carried through a rounded corner: entry, apex and exit. */
    public static final int ARC_SAMPLES = 3;

    /** Bisection steps spent when aiming; the precision is interval / 2^n. */
    public static final int AIM_BISECTIONS = 3;

    /** Share of a leg used for a flyover. */
    public static final double FLYOVER_LEG_SHARE = 0.5;

    /** Extra path segments past the cursor's own that {@link Ribbon#project} may search. */
    public static final int PROJECT_WINDOW = 2;

    /**
     * Yaw turns (radians) off the travel heading tried, in order, for an approach line to a
     * landing site: straight first, then pairs of opposite sign with growing magnitude.
     */
    public static final double[] APPROACH_BEARINGS = {
        0.0, 0.5, -0.5, 1.0, -1.0
    };
}
