package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.MoveStyles;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;

/**
 * Hold with no relative motion for at least {@code dwell} ticks (never fewer than 7).
 *
 * <p>Two senses of "hold": a concealed one ("FREEZE") and a plain stop ("HOLD"). A concealed hold
 * refuses to be selected, or to keep going, while {@link MoveStyles#withinSpring} reports the subject
 * inside the animal's spring distance; a plain hold always holds.
 */
public final class StillManeuver extends TargetedManeuver {

    private final int dwell;
    private final boolean concealed;
    private final double springMargin;

    public StillManeuver(Subject subject, int dwell, boolean concealed) {
        this(subject, dwell, concealed, ManeuverTuning.SPRING_MARGIN);
    }

    public StillManeuver(Subject subject, int dwell, boolean concealed, double springMargin) {
        // The range and speed are zero because a hold never paces or ranges.
        super(subject, 0, 0, 0);
        // Dwell is floored at 7 ticks, so a hold of 0 still lasts 7.
        this.dwell = Math.max(7, dwell);
        this.concealed = concealed;
        this.springMargin = springMargin;
    }

    @Override
    public String name() {
        return concealed ? "FREEZE" : "HOLD";
    }

    @Override
    public void begin(AnimalHandle body, Waypoints move) {
        move.stop();
        releaseSteering();
    }

    @Override
    public Status tick(AnimalHandle body, Waypoints move) {
        routeFailed(move);
        // The stop is reissued every tick, so nothing queued since begin can move the animal.
        move.stop();
        return ticks >= dwell ? Status.SUCCEEDED : Status.RUNNING;
    }

    @Override
    public boolean premiseHolds(AnimalHandle body) {
        // A plain hold always returns true. A concealed one quits once the subject is within
        // spring distance, widened by springMargin.
        return !concealed || !MoveStyles.withinSpring(body, subject, springMargin);
    }
}
