/*
 * Keeps at most one TargetedManeuver running for an animal and is driven by one tick call per game
 * tick. Each tick it ends the current maneuver when the Brief's goal key changes, or when its
 * premise fails after a grace period. It then recomputes the posture, picks and begins a maneuver
 * through MoveStyles if none is active, and runs it, copying pace and gait into Waypoints. When a
 * maneuver finishes, it updates the failure streak, ends that maneuver, and selects and runs the
 * next one in the same tick, so the animal never sits out a tick.
 */
package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.maneuver.pattern.TargetedManeuver;

public final class ManeuverRunner {

    @Nullable
    private TargetedManeuver active;
    @Nullable
    private String goal;
    /**
     * The last selection. It outlives end() so that the next select can pass it as the incumbent,
     * and it is cleared only on failure.
     */
    @Nullable
    private MoveStyles.Choice choice;
    private Posture posture = Posture.NONE;
    private int failedInARow;
    /**
     * Set once a FIGHT selection picks WITHDRAW. It stops further fight withdrawals until quiet
     * drops to 2 or below.
     */
    private boolean backedOff;

    public void tick(AnimalHandle handle, Waypoints move, Brief b, Posture.TraitReader traits, Function<MoveStyles.Primitive, Float> aptitude) {
        if (active != null && !b.goal().equals(goal)) {
            end(handle, move);
        }
        if (b.quiet() <= 2) {
            backedOff = false;
        }

        // Posture is recomputed every tick before any premise check or selection, so both of them
        // see the current state.
        posture = Posture.of(b.situation(), traits, b.health(), (float) b.subject().attentionOn(handle.bodyPosition()), b.strain());

        if (active != null) {
            active.refresh(b.subject());
            if (broken(handle)) {
                end(handle, move);
            }
        }
        if (active == null) {
            select(handle, move, b, traits, aptitude);
        }
        if (active == null) {
            return;
        }

        Maneuver.Status s = run(handle, move);
        if (s == Maneuver.Status.RUNNING) {
            return;
        }

        // A success that ends while the animal is airborne after at least AIR_QUIET_TICKS (160)
        // quiet ticks is counted as a failure.
        if (s == Maneuver.Status.SUCCEEDED && Ground.airborne(handle) && b.quiet() >= ManeuverTuning.AIR_QUIET_TICKS) {
            s = Maneuver.Status.FAILED;
        }
        if (s == Maneuver.Status.FAILED) {
            // Clearing the choice means the next select has no incumbent, so the failed primitive
            // gets no hold bonus.
            choice = null;
        }

        // Any terminal status other than FAILED resets the streak to 0.
        failedInARow = (s == Maneuver.Status.FAILED) ? failedInARow + 1 : 0;


        end(handle, move);

        // The successor begins and runs in this same tick.
        select(handle, move, b, traits, aptitude);
        if (active != null) {
            run(handle, move);
        }
    }

    private Maneuver.Status run(AnimalHandle handle, Waypoints move) {
        Maneuver.Status s = active.tick(handle, move);

        move.pace(active.pace());
        move.gait(active.running(handle));
        active.advance();
        return s;
    }

    /**
     * The premise is not checked during the first PREMISE_GRACE_TICKS (10) ticks a maneuver has
     * run.
     */
    private boolean broken(AnimalHandle handle) {
        if (active.ticksRun() < ManeuverTuning.PREMISE_GRACE_TICKS) {
            return false;
        }
        return !active.premiseHolds(handle);
    }

    private void select(AnimalHandle handle, Waypoints move, Brief b, Posture.TraitReader traits, Function<MoveStyles.Primitive, Float> aptitude) {
        MoveStyles.Primitive incumbent = choice == null ? null : choice.primitive();
        boolean fight = b.situation() == Situation.FIGHT;
        double[] band = {b.min(), b.max()};
        // Fight withdrawal is allowed only inside this distance. Example: working ring 6 and fear
        // 0.5 give 6 + 12 + 1.5 = 19.5.
        double opening = MoveStyles.workingRing(handle, b.subject(), band) + ManeuverTuning.backOffDepth(b.fear()) + ManeuverTuning.WITHDRAW_RELEASE_SLACK;
        // Outside FIGHT, withdrawal is always allowed. In FIGHT it needs no earlier back-off and a
        // distance to the subject below the opening.
        boolean mayWithdraw = !fight || !backedOff && handle.bodyPosition().distanceTo(b.subject().estimate()) < opening;
        MoveStyles.Choice pick = MoveStyles.select(handle, b.subject(), b.situation(), traits, posture, incumbent, aptitude, mayWithdraw);
        if (fight && pick.primitive() == MoveStyles.Primitive.WITHDRAW) {
            backedOff = true;
        }
        int dwell = ManeuverTuning.dwellTicks(traits.get(Trait.ENERGY));
        // Fear reaches build only in FIGHT. Every other situation passes NOT_A_BACK_OFF, which
        // gives a plain withdrawal.
        TargetedManeuver m = MoveStyles.build(handle, b.subject(), pick.primitive(), band, b.urgency(), posture.grip(), b.hand(), dwell, traits, fight ? b.fear() : MoveStyles.NOT_A_BACK_OFF);
        this.choice = pick;
        this.active = m;
        this.goal = b.goal();
        m.begin(handle, move);
    }

    /**
     * Does nothing, not even stopping move, when no maneuver is active.
     */
    public void clear(AnimalHandle handle, Waypoints move) {
        if (active == null) {
            return;
        }
        end(handle, move);

        move.stop();
    }

    /**
     * Drops the maneuver and its goal key but keeps choice, which tick may clear afterwards.
     */
    private void end(AnimalHandle handle, Waypoints move) {
        if (active == null) {
            return;
        }
        active.stop(handle, move);
        active = null;
        goal = null;
    }

    @Nullable
    public TargetedManeuver active() {
        return active;
    }

    public int failedInARow() {
        return failedInARow;
    }

    public void resetFailures() {
        failedInARow = 0;
    }

    @Nullable
    public MoveStyles.Choice choice() {
        return choice;
    }

    public Posture posture() {
        return posture;
    }

    public boolean concealing() {
        if (active == null || choice == null) {
            return false;
        }
        MoveStyles.Primitive p = choice.primitive();
        return p == MoveStyles.Primitive.COVER || p == MoveStyles.Primitive.CREEP;
    }
}
