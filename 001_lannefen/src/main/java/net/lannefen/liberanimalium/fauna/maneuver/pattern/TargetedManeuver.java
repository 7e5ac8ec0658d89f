package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/** A pattern aimed at a subject: it tracks where the subject is and gives up when closing stalls. */
public abstract class TargetedManeuver extends Maneuver {

    /** The range this approach closes to. */
    public final double reach() {
        return min;
    }

    /** The leg pace this maneuver flies at. */
    public float pace() {
        return speed;
    }

    protected Subject subject;
    protected final double min;
    protected final double max;
    protected final float speed;

    /** Stall test state: the best distance achieved so far, and the ticks left without improving on it. */
    private double best = Double.MAX_VALUE;
    private int allowance;

    protected TargetedManeuver(final Subject subject, final double min, final double max, final float speed) {
        this.subject = subject;
        this.min = min;
        this.max = max;
        this.speed = speed;
    }

    public final void refresh(final Subject fresh) {
        // A refresh for a different subject is ignored; the maneuver never retargets.
        if (fresh.id().equals(subject.id())) {
            subject = fresh;
        }
    }

    /** Flat distance to the subject's current estimate. */
    protected double distance(final AnimalHandle animal) {
        return Math.sqrt(Ground.flatDistSq(animal.bodyPosition(), subject.estimate()));
    }

    /** Aim at the subject's estimate, at our own altitude. */
    protected Vec3 aim(final AnimalHandle animal) {
        return subject.flatEstimate(animal.bodyPosition().y);
    }

    /** Size the stall budget from the leg's length. */
    protected void budgetFor(final double legBlocks) {
        // Resetting best makes the first stalled() call count as an improvement. For example, a
        // 14-block leg gives ceil(84) = 84 ticks, and short legs still get 10.
        this.best = Double.MAX_VALUE;
        this.allowance = Math.max(10, (int) Math.ceil(legBlocks * ManeuverTuning.ABORT_TICKS_PER_BLOCK));
    }

    /** True means STALLED: the allowance is spent on ticks that did not beat the best distance by more
     *  than 0.35. */
    protected boolean stalled(final double distanceToGoal) {
        // Improving does not refill the allowance. It counts every non-improving tick since
        // budgetFor, not a consecutive run. Gains of 0.35 or less count as non-improving.
        if (distanceToGoal < best - ManeuverTuning.PROGRESS_EPS) {
            best = distanceToGoal;
            return false;
        }
        return --allowance <= 0;
    }

    protected boolean at(final AnimalHandle animal, final Vec3 point) {
        // Squared distances are compared on the flat plane only, so height difference never blocks
        // arrival.
        return Ground.flatDistSq(animal.bodyPosition(), point)
                <= Ground.arrivalTolerance(animal) * Ground.arrivalTolerance(animal);
    }

    /** Whether the current route has failed. */
    protected boolean routeFailed(final Waypoints move) {
        return move.failed();
    }
}
