/*
 * Moves the animal toward the subject at a reduced pace until it is within 80% of its springing
 * range. The constructor scales the speed once, and pace() hands that scaled speed to steer.
 * begin() sets the progress budget that stalled() checks in tick(). Each tick re-derives a
 * stopping point short of the subject.
 */
package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.MoveStyles;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/**
 * Steal up on the subject at a crawl (35% of the given speed) until we are
 * within 80% of our springing range of it. Succeeds on arrival.
 */
public final class CreepManeuver extends TargetedManeuver {

    private final double springMargin;

    @Nullable
    private Vec3 destination;

    public CreepManeuver(Subject subject, double min, double max, float speed) {
        this(subject, min, max, speed, ManeuverTuning.SPRING_MARGIN);
    }

    public CreepManeuver(Subject subject, double min, double max, float speed, double springMargin) {
        // The speed is scaled here once, so the inherited speed field and pace() both already hold
        // the crawl pace.
        super(subject, min, max, speed * ManeuverTuning.CREEP_PACE);
        this.springMargin = springMargin;
    }

    @Override
    public float pace() {
        return speed;
    }

    @Override
    public boolean running(AnimalHandle self) {
        // A creep never counts as running.
        return false;
    }

    private double arrive(AnimalHandle self) {
        // Arrival distance, recomputed on each call: a springing range of 5 gives 4, so tick
        // succeeds at distance 4 or less.
        return MoveStyles.springRange(self, springMargin) * 0.8;
    }

    @Override
    public void begin(AnimalHandle self, Waypoints move) {
        // Only the gap still to close is budgeted, floored at 1 so a start already inside arrival
        // still gets a positive budget. At distance 10 with arrival 4, the budget is 6.
        budgetFor(Math.max(distance(self) - arrive(self), 1.0));
    }

    @Override
    public Maneuver.Status tick(AnimalHandle self, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        double d = distance(self);
        if (d <= arrive(self)) {
            return Maneuver.Status.SUCCEEDED;
        }

        // Head for the point the arrival distance short of the subject.
        Vec3 aim = aim(self);
        Vec3 toward = Ground.bearing(self, self.bodyPosition(), aim);
        Vec3 targetPoint = aim.subtract(toward.scale(arrive(self)));
        Vec3 legal = Ground.legalise(self, targetPoint, Ground.airborne(self));
        if (legal == null) {
            return blocked(self) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
        }
        unblocked();
        // The old destination is kept until the new legal point lies more than 2 blocks from it,
        // so small drift by the subject does not re-aim steering every tick.
        if (destination == null || destination.distanceToSqr(legal) > 2.0 * 2.0) {
            destination = legal;
        }
        steer(move, destination, pace());
        return stalled(d) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    @Override
    public boolean premiseHolds(AnimalHandle self) {
        return !MoveStyles.withinSpring(self, subject, springMargin);
    }
}
