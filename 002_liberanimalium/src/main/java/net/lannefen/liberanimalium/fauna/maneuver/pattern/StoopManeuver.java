package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/**
 * THE DIVE. Fly through a point {@code ring} blocks past the subject's projected position and climb
 * out the far side, as one committed three-waypoint route.
 *
 * <p>Only for airborne animals. It succeeds once the route to the climb-out point goes idle, and fails
 * when no legal cut can be found, the route fails, or the run stops closing on the subject.
 */
public final class StoopManeuver extends TargetedManeuver {

    /** Cap on how far ahead, in multiples of the subject's velocity, the cut is aimed. */
    private static final double LEAD_CAP = 20.0;

    private final double ring;
    /** Highest extra lift tried for the pass point, and the least height of the climb-out. */
    private final double standoffHeight;

    @Nullable private Vec3 exit;
    @Nullable private Vec3 approachDir;

    public StoopManeuver(Subject subject, double min, double max, float speed, double ring, double standoffHeightAboveFloor) {
        super(subject, min, max, speed);
        this.ring = ring;
        this.standoffHeight = standoffHeightAboveFloor;
    }

    @Override
    public String phase() {
        return exit == null ? "cut" : "pass";
    }

    @Override
    public boolean running(AnimalHandle body) {
        return true;
    }

    @Override
    public void begin(AnimalHandle body, Waypoints move) {
        // The run to the cut is one leg the whole way, so the budget covers the gap plus the ring.
        budgetFor(Math.max(distance(body), min) + ring);
        cut(body, move);
    }

    @Override
    public Status tick(AnimalHandle body, Waypoints move) {
        if (routeFailed(move)) {
            return Status.FAILED;
        }
        // exit is set only after fly() accepts a route, so an idle route before the cut does not
        // count as success.
        if (exit != null && move.idle()) {
            return Status.SUCCEEDED;
        }
        // Keep trying to cut every tick until a route is accepted.
        if (exit == null && !cut(body, move)) {
            return Status.FAILED;
        }
        // The stall clock measures distance to the subject, so a run that stops closing fails.
        return stalled(distance(body)) ? Status.FAILED : Status.RUNNING;
    }

    private boolean cut(AnimalHandle body, Waypoints move) {
        Vec3 at = body.bodyPosition();
        double from = distance(body);

        // Aim ahead of the subject along its heading, further the longer the run.
        double lead = Math.min(LEAD_CAP, from * ManeuverTuning.TICKS_PER_BLOCK);
        Vec3 quarry = subject.estimate();
        Vec3 heading = subject.velocity();
        Vec3 ahead = quarry.add(heading.scale(lead));
        Vec3 line = ahead.subtract(at);
        // The animal is already on the aim point, so there is no direction to dive along.
        if (line.lengthSqr() < 1.0e-6) {
            return false;
        }
        Vec3 dir = line.normalize();

        // The climb-out is offset by the animal's own turn radius, widened to ring.
        double radius = Math.max(ring, body.turnRadius(body.velocity().length()));
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A purely vertical line has no flat heading, so the climb-out falls back to +z.
        Vec3 launchDir = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();

        // The climb-out rises at least one turn radius, and at least standoffHeight.
        double up = Math.max(radius, standoffHeight);

        // Try the pass point at rising lifts, 4 blocks apart, until a legal pass and climb-out are found.
        for (double tried = 0; tried <= standoffHeight; tried += 4.0) {
            Vec3 beyond = Ground.legalise(body, ahead.add(dir.scale(ring)).add(0.0, tried, 0.0), true);
            if (beyond == null) {
                continue;
            }
            Vec3 backTo = Ground.legalise(body, beyond.add(launchDir.scale(radius)).add(0.0, up, 0.0), true);
            if (backTo == null) {
                continue;
            }
            // fly() can refuse a route, in which case the next lift is tried.
            if (move.fly(List.of(at, beyond, backTo), speed)) {
                this.approachDir = dir;
                this.exit = backTo;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean premiseHolds(AnimalHandle body) {
        return Ground.airborne(body);
    }
}
