package net.lannefen.liberanimalium.fauna.steer;

/**
 * The committed-runway rule shared by locomotors: while the end is farther than the live
 * runway, the live runway is used; once the end comes inside it, that runway is committed and
 * held until the end moves away beyond {@link #RELEASE_MULTIPLE} times the committed runway.
 *
 * <p>Carried per locomotor instance.
 */
public final class Approach {

    /** The committed runway is released when the distance to the end exceeds this multiple of it. */
    private static final double RELEASE_MULTIPLE = 2.0;

    /**
     * A negative value means nothing is committed, so a live runway below zero is never held.
     */
    private double runway = -1.0;

    /**
     * Runway distance passed to the muscle, given the live end distance and the live runway.
     * Holds the committed runway once the end has come within reach.
     */
    public double runwayFor(double distanceToEnd, double liveRunway) {
        if (distanceToEnd > liveRunway && runway < 0.0) {
            return liveRunway; // far from end, no runway committed: pure muscle
        }
        if (runway < 0.0) {
            runway = liveRunway; // end came within the live runway: commit it for the final approach
        }
        // Release is measured against the committed runway, not the live one. A runway committed
        // at 3 is held until the end is more than 6 away, even if the live runway changes
        // meanwhile.
        if (distanceToEnd > runway * RELEASE_MULTIPLE) {
            runway = -1.0; // moved well away from the end: release and use the live muscle again
            return liveRunway;
        }
        return runway;
    }

    /** Drop any committed runway. */
    public void reset() {
        runway = -1.0;
    }

    /** The committed runway distance, or negative when none is held. */
    public double committed() {
        return runway;
    }
}
