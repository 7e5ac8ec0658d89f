package net.lannefen.liberanimalium.fauna.core;

import java.util.List;

import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.lannefen.liberanimalium.fauna.move.RouteFollower;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The substrate's legs behind the {@link Waypoints} seam: leg verbs, pace and gait only.
 *
 * <p>Package-private and one-way: it calls down into the verbs and onto the {@link RouteFollower},
 * and adds nothing of its own.
 */
final class Legs implements Waypoints {

    private final Verbs verbs;
    private final RouteFollower route;

    /** Set by {@link #noteFailure}; the next {@link #failed()} read reports it once and clears it. */
    private boolean failedThisTick;

    Legs(Verbs verbs, RouteFollower route) {
        this.verbs = verbs;
        this.route = route;
    }

    void noteFailure(boolean failed) {
        // Overwrites rather than accumulates, so a later false clears a failure not yet read.
        this.failedThisTick = failed;
    }

    @Override
    public boolean goTo(BlockPos destination, float urgency) {
        return verbs.order(destination, urgency, false);
    }

    /** How fast the legs move. */
    @Override
    public void pace(float urgency) {
        verbs.pace(urgency);
    }

    /** Walking or running. */
    @Override
    public void gait(boolean running) {
        verbs.gait(running);
    }

    @Override
    public boolean fly(java.util.List<Vec3> vertices, float urgency) {
        // Pace first, so the flight follows it.
        verbs.pace(urgency);
        return verbs.followRibbon(vertices);
    }

    @Override
    public void loiter(Vec3 centre, double radius, int hand, float urgency) {
        // Pace first, so the orbit follows it.
        verbs.pace(urgency);
        verbs.orbit(centre, radius, hand);
    }

    @Override
    public void stop() {
        verbs.stop();
    }

    @Override
    public boolean idle() {
        // Idle and solving read the route follower directly, not the verbs.
        return route.idle();
    }

    @Override
    public boolean failed() {
        // Read-and-clear: a second call before the next noteFailure returns false, so only one
        // caller sees each failure.
        boolean was = failedThisTick;
        this.failedThisTick = false;
        return was;
    }

    @Override
    public boolean solving() {
        return route.solving();
    }
}
