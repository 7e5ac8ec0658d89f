package net.lannefen.liberanimalium.fauna.maneuver;

/**
 * Tunings for the combat-manoeuvre ground/air medium election.
 */
public final class MediumTuning {

    // ---- ground/air medium election ----

    /** Willingness times affinity at or above which the body elects to fly. */
    public static final float AERIAL_ELECT = 0.5f;

    /** The air bias of an AIR verdict. */
    public static final float ELECT_BIAS = 0.5f;

    /** The air bias of a GROUND verdict. */
    public static final float GROUNDED_BIAS = 2.0f;

    /** Height, in blocks, of a quarry above the body beyond which it is out of a walker's reach. */
    public static final double GROUND_REACH_CLIMB = 16.0;

    /** Air-gap below the quarry beyond which it counts as flying. */
    public static final double FLIGHT_GAP = 4.0;

    /** Distance beyond which a faster quarry makes the body take to the air. */
    public static final double FLEE_ESCALATE_RANGE = 20.0;

    public static final double AMBIENT_MARGIN = 1.5;

    /** Factor by which the quarry's speed must exceed the body's run speed before it counts as outrunning it. */
    public static final double FLEE_SPEED_MARGIN = 1.3;

    /** Range of the swim-out preference. */
    public static final float SWIM_OUT_RANGE = 24.0f;

    /**
     * Holds constants only and is never instantiated. Medium compares against these with both
     * strict and inclusive tests, so a change at a boundary value shifts the election.
     */
    private MediumTuning() {
    }
}
