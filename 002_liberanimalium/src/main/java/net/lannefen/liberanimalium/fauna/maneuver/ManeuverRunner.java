package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.TargetedManeuver;

/**
 * Runs one targeted maneuver at a time from each tick's {@link Brief}: it re-selects when
 * the brief's goal changes, when the active maneuver's premise breaks, or when it finishes,
 * and counts consecutive failures.
 */
public final class ManeuverRunner {
    /** The maneuver in flight, or null when none is. */
    @Nullable
    private TargetedManeuver active;
    /** The brief goal the active maneuver was selected for. */
    @Nullable
    private String goal;

    /** The choice the active maneuver was built from; cleared after a failure. */
    @Nullable
    private MoveStyles.Choice choice;

    /** This tick's posture read. */
    private Posture posture = Posture.NONE;
    /** Consecutive maneuvers that ended FAILED; reset by a success. */
    private int failedInARow;

    /**
     * Drive one tick of maneuvering for {@code brief}.
     *
     * @param handle   the creature
     * @param move     the steering handle
     * @param brief    this tick's brief
     * @param traits   the creature's traits
     * @param aptitude the creature's aptitude per primitive
     */
    public void tick(AnimalHandle handle, Waypoints move, Brief brief,
                     Posture.TraitReader traits,
                     Function<MoveStyles.Primitive, Float> aptitude) {
        // A changed goal ends the active maneuver before the posture is read or anything is
        // selected.
        if (active != null && !brief.goal().equals(goal)) end(handle, move);
        // Read the posture once, at the top of the tick.
        posture = Posture.of(brief.situation(), traits, brief.health(), (float) brief.subject().attentionOn(handle.bodyPosition()), brief.strain());
        // Refresh the active maneuver's subject before judging whether its premise broke.
        if (active != null) {
            // Refreshed first, so the premise is judged against this tick's subject.
            active.refresh(brief.subject());
            if (broken(handle)) end(handle, move);
        }
        if (active == null) select(handle, move, brief, traits, aptitude);
        if (active == null) { return; }
        Maneuver.Status status = run(handle, move);
        if (status == Maneuver.Status.RUNNING) { return; }
        // Only an airborne success in a brief with at least 160 quiet ticks is turned into a
        // failure.
        if (status == Maneuver.Status.SUCCEEDED && Ground.airborne(handle) && brief.quiet() >= ManeuverTuning.AIR_QUIET_TICKS) {
            // A success while airborne after a long quiet stretch counts as a failure, so the
            // same choice is not simply selected again.
            status = Maneuver.Status.FAILED;
        }
        // With the choice cleared, the next selection runs with no incumbent.
        if (status == Maneuver.Status.FAILED) choice = null;  // A failed choice is not carried into the next selection.
        // Any success resets the count; RUNNING returned above and never reaches here.
        failedInARow = status == Maneuver.Status.FAILED ? failedInARow + 1 : 0;
        // Ended before the new selection, so the old maneuver's stop runs before the new one's
        // begin.
        end(handle, move);
        // Re-pick in the same tick.
        select(handle, move, brief, traits, aptitude);
        // Run the replacement at once so a command is issued this tick.
        if (active != null) {
            // The replacement's returned status is not acted on this tick; the next tick reads it
            // afresh.
            run(handle, move);
        }
    }

    /**
     * Tick the active maneuver, then apply its pace and gait and advance its clock.
     *
     * @return the maneuver's own status, for the caller to act on
     */
    private Maneuver.Status run(AnimalHandle handle, Waypoints move) {
        Maneuver.Status status = active.tick(handle, move);
        // Pace and gait are re-applied on every run, after the maneuver's own tick.
        move.pace(active.pace());
        move.gait(active.running(handle));
        active.advance();
        return status;
    }

    /** Whether the active maneuver's opening premise has failed, judged only once it has run ten ticks. */
    private boolean broken(AnimalHandle handle) {
        // Since advance follows each tick, the premise is first judged after ten runs.
        if (active.ticksRun() < ManeuverTuning.PREMISE_GRACE_TICKS) return false;  // A grace window before the premise is judged.
        return !active.premiseHolds(handle);
    }

    /**
     * Pick a primitive, passing the current one as incumbent, and build and begin its
     * maneuver with a dwell sized by the creature's energy.
     */
    private void select(AnimalHandle handle, Waypoints move, Brief brief, Posture.TraitReader traits,
                        Function<MoveStyles.Primitive, Float> aptitude) {
        // Null after a failure, since a failed choice is cleared.
        MoveStyles.Primitive incumbent = choice == null ? null : choice.primitive();
        MoveStyles.Choice picked = MoveStyles.select(handle, brief.subject(), brief.situation(), traits,
            posture, incumbent, aptitude);
        int dwellTicks = ManeuverTuning.dwellTicks(traits.get(Trait.ENERGY));
        TargetedManeuver next = MoveStyles.build(handle, brief.subject(), picked.primitive(),
            new double[]{brief.min(), brief.max()}, brief.urgency(), posture.grip(),
            brief.hand(), dwellTicks, traits);
        choice = picked;
        active = next;
        // Recorded so the next tick's goal comparison can tell whether this maneuver still fits.
        goal = brief.goal();
        // Begun only after the runner's fields point at it.
        next.begin(handle, move);
    }

    /**
     * Drop the active maneuver, if any, and stop the creature's movement.
     */
    public void clear(AnimalHandle handle, Waypoints move) {
        if (active == null) { return; }
        end(handle, move);
        // The movement is stopped only when a maneuver was active.
        move.stop();
    }

    private void end(AnimalHandle handle, Waypoints move) {
        if (active == null) { return; }
        active.stop(handle, move);
        active = null;
        // Cleared with the maneuver, so a later select always records a fresh goal.
        goal = null;
    }

    /** The maneuver in flight, or null. */
    @Nullable
    public TargetedManeuver active() { return active; }

    /** Consecutive maneuvers that ended FAILED. */
    public int failedInARow() { return failedInARow; }

    /** Reset the failure count. */
    public void resetFailures() { failedInARow = 0; }

    /** The choice the active maneuver was built from, or null. */
    @Nullable
    public MoveStyles.Choice choice() { return choice; }

    /** This tick's posture read. */
    public Posture posture() { return posture; }

    /** Whether a maneuver is active and its choice is {@code COVER} or {@code CREEP}. */
    public boolean concealing() {
        if (active == null || choice == null) return false;
        return choice.primitive() == MoveStyles.Primitive.COVER || choice.primitive() == MoveStyles.Primitive.CREEP;
    }

}
