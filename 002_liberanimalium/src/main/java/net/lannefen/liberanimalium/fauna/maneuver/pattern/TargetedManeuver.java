package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/** Shared plumbing for the patterns that pursue a moving {@link Subject}. */
public abstract class TargetedManeuver extends Maneuver {

    /**
     * This is not final because refresh() swaps in newer sightings.
     */
    protected Subject subject;
    protected final double min;
    protected final double max;
    protected final float speed;

    public final double reach() {
        return min;
    }

    public float pace() {
        return speed;
    }

    /**
     * Lowest distance (blocks) reached this leg, and the ticks without progress left before the leg
     * counts as stalled.
     */
    private double best = Double.MAX_VALUE;
    private int allowance;

    protected TargetedManeuver(Subject subject, double min, double max, float speed) {
        this.subject = subject;
        this.min = min;
        this.max = max;
        this.speed = speed;
    }

    public Subject subject() {
        return subject;
    }

    /**
     * Adopt a fresher sighting of the <em>same individual</em>. Same id only: this is staleness
     * refresh, not retargeting.
     */
    public final void refresh(Subject fresh) {
        // A sighting with a different id is ignored without notice.
        if (fresh.id().equals(subject.id())) {
            this.subject = fresh;
        }
    }

    /** Flat distance from the animal to the subject's estimated position. */
    protected double distance(AnimalHandle body) {
        return Math.sqrt(Ground.flatDistSq(body.bodyPosition(), subject.estimate()));
    }

    protected Vec3 aim(AnimalHandle body) {
        // The subject's estimated position, flattened to the animal's own altitude.
        return subject.flatEstimate(body.bodyPosition().y);
    }

    /**
     * Opens a leg of {@code legBlocks}: resets the closest approach and grants six ticks per block,
     * never fewer than ten.
     */
    protected void budgetFor(double legBlocks) {
        best = Double.MAX_VALUE;
        // For example, a 4.2-block leg gets ceil(25.2) = 26 ticks, and a 1-block leg gets the
        // floor of 10.
        allowance = Math.max(10, (int) Math.ceil(legBlocks * ManeuverTuning.ABORT_TICKS_PER_BLOCK));
    }

    /**
     * True once the leg has stopped gaining on its closest approach: every tick that doesn't improve on
     * {@code best} by more than 0.35 spends one tick of the allowance.
     */
    protected boolean stalled(double distanceToGoal) {
        // The first call always counts as progress because best starts at MAX_VALUE. Progress
        // never refills the allowance.
        if (distanceToGoal < best - ManeuverTuning.PROGRESS_EPS) {
            best = distanceToGoal;
            return false;
        }
        // The allowance keeps counting down, so once stalled the leg stays stalled until budgetFor
        // opens a new one.
        return --allowance <= 0;
    }

    protected boolean at(AnimalHandle body, Vec3 point) {
        // Squared distances are compared so no square root is taken.
        return Ground.flatDistSq(body.bodyPosition(), point) <= Ground.arrivalTolerance(body) * Ground.arrivalTolerance(body);
    }

    /** Whether the route being followed has failed. */
    protected boolean routeFailed(Waypoints move) {
        return move.failed();
    }
}
