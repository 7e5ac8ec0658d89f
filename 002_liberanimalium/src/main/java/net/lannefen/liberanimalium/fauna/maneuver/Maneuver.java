package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.Locale;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * One in-progress way of carrying out a movement goal: a mutable state machine the
 * {@link ManeuverRunner} ticks, steering only through the {@link Waypoints} handle.
 */
public abstract class Maneuver {
    /** Ticks this run has advanced. */
    protected int ticks;
    /** The last point handed to the solver, and whether any point has been handed. */
    @Nullable private Vec3 issued;
    /**
     * Kept apart from issued because releaseSteering clears issued while the solver may still be
     * working on the last goal.
     */
    private boolean everIssued;
    /** Ground ticks counted by {@link #blocked}; reset by {@link #unblocked}. */
    private int blockedTicks;

    /** The outcome of one tick. */
    public enum Status { RUNNING, SUCCEEDED, FAILED }

    /** The maneuver's name: the simple class name without its Maneuver suffix, upper-cased. */
    public String name() {
        // "CircleManeuver" gives "CIRCLE"; every occurrence of "Maneuver" is removed, and an
        // anonymous class's empty simple name gives "".
        return getClass().getSimpleName().replace("Maneuver", "").toUpperCase(
            Locale.ROOT);
    }

    /** The current phase name; empty by default. */
    public String phase() { return ""; }

    /** Whether the creature should run while this maneuver is active; false by default. */
    public boolean running(net.lannefen.liberanimalium.fauna.api.AnimalHandle handle) { return false; }

    /** Called when the run starts; does nothing by default. */
    public void begin(AnimalHandle handle, Waypoints move) {}

    /** One tick of work: read the handle, steer only through {@code move}. */
    public abstract Status tick(AnimalHandle handle, Waypoints move);

    /** Called when the run ends; does nothing by default. */
    public void stop(AnimalHandle handle, Waypoints move) {}

    /**
     * Whether this maneuver's opening premise still holds. Once the run is ten ticks old,
     * the runner ends it when this turns false.
     */
    public boolean premiseHolds(AnimalHandle handle) { return true; }

    /**
     * The ticks this run has advanced — {@link #tick} first runs with 0.
     *
     * @return the run's tick count
     */
    public final int ticksRun() { return ticks; }

    /**
     * Hand {@code point} to the path solver at {@code speed}. Nothing is handed when the
     * point is null, lies within a block of the last handed point, or the solver is still
     * working on an earlier one.
     *
     * @return whether the solver took a new goal this tick
     */
    protected boolean steer(Waypoints move, @Nullable Vec3 point, float speed) {
        if (point == null) return false;
        // Don't re-issue a point within a block of the last one.
        if (issued != null && point.distanceToSqr(issued) < ManeuverTuning.ABSORB_EPS_SQ) return false;
        // Don't hand a new goal while the solver is still working on ours.
        if (solvePending(move)) return false;
        // The solver gets the containing block, while issued keeps the exact point for the next
        // distance check.
        boolean taken = move.goTo(BlockPos.containing(point), speed);
        // A refused goal leaves issued unchanged, so the same point may be offered again next
        // tick.
        if (!taken) return false;
        issued = point;
        everIssued = true;
        return true;
    }

    /** Whether the solver is still working on a goal this maneuver handed it; false before the first one. */
    private boolean solvePending(Waypoints move) {
        // Before this maneuver hands its first goal, the solver's work on earlier goals does not
        // hold it back.
        return everIssued && move.solving();
    }

    /** Forget the last handed point, so the next {@link #steer} may hand a nearby one again. */
    protected void releaseSteering() {
        issued = null;
    }

    /**
     * Always true while flying; on the ground, true once it has been called 20 times
     * since the last {@link #unblocked}.
     */
    protected boolean blocked(AnimalHandle handle) {
        // In the air it returns true at once and the count does not grow.
        if (handle.currentMode() == MoveMode.AIR) return true;
        // The 20th call since the last reset returns true, and every call after it does too until
        // unblocked.
        return ++blockedTicks >= ManeuverTuning.BLOCKED_TOLERANCE_TICKS;
    }

    /** Reset the count {@link #blocked} builds up. */
    protected void unblocked() {
        blockedTicks = 0;
    }

    /** Advance the run's clock — {@link ManeuverRunner} calls this after {@link #tick}, so maneuvers may read {@link #ticksRun()} from inside their own tick. */
    public final void advance() {
        // Advanced after the tick, so a maneuver's first tick reads 0.
        ticks++;
    }
}
