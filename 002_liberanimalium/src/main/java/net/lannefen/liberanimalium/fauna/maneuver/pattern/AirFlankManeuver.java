package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/**
 * Flank from the air. The flyer cuts to a point 60 degrees off the subject's
 * rear, on the chosen hand, at {@code max} range and attack height, then flies
 * on across the subject to {@code min} range on the far side.
 *
 * <p>Succeeds once we are behind the subject or within {@code min} of it, or
 * when the flight path has been flown out.
 */
public final class AirFlankManeuver extends TargetedManeuver {

    private final int hand;
    private final double standoffHeight;
    @Nullable
    private Vec3 entry;

    public AirFlankManeuver(Subject subject, double min, double max, float speed, int hand, double standoffHeight) {
        super(subject, min, max, speed);
        // Any negative hand becomes -1 and anything else, zero included, becomes +1, so the 60
        // degree turn is always full and never zero.
        this.hand = hand < 0 ? -1 : 1;
        this.standoffHeight = standoffHeight;
    }

    @Override
    public String phase() {
        return entry == null ? "cut" : "round";
    }

    @Override
    public boolean running(AnimalHandle self) {
        return true; // circling deliberately, not idling at a point
    }

    @Override
    public void begin(AnimalHandle self, Waypoints move) {
        // The flight path runs out to max and then back across the subject, so the budget is three
        // times max; max 8 gives 24.
        budgetFor(max * 3.0);
        cut(self, move);
    }

    @Override
    public Maneuver.Status tick(AnimalHandle self, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        Vec3 toUs = Ground.bearing(self, subject.estimate(), self.bodyPosition());
        // The behind and close tests wait 10 ticks, so a start that already passes them does not
        // end the flank at once.
        if (ticksRun() >= 10) {
            // A dot below -0.15 means our bearing from the subject is more than about 98.6 degrees
            // off its facing.
            if (subject.facing().dot(toUs) < ManeuverTuning.FLANK_BEHIND_DOT || distance(self) <= min) {
                return Maneuver.Status.SUCCEEDED;
            }
        }
        // Once a path is set, an idle mover means the path has been flown out.
        if (entry != null && move.idle()) {
            return Maneuver.Status.SUCCEEDED;
        }
        // Until a path is accepted, the cut is retried every tick, and blocked() decides when to
        // give up.
        if (entry == null) {
            if (!cut(self, move)) {
                return blocked(self) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
            }
            unblocked();
        }
        return stalled(distance(self)) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    private boolean cut(AnimalHandle self, Waypoints move) {
        Vec3 at = self.bodyPosition();
        Vec3 aim = subject.estimate();
        // This uses only the flat part of the facing. If the subject faces straight up or down, it
        // falls back to our own bearing from the subject.
        Vec3 rear = new Vec3(-subject.facing().x, 0, -subject.facing().z);
        if (rear.lengthSqr() < 1.0E-6) {
            rear = Ground.bearing(self, aim, at);
        }
        Vec3 quarter = Ground.rotateY(rear.normalize(), Math.toRadians(60) * hand);
        double height = Ground.attackHeight(self, aim, standoffHeight);
        Vec3 point = Ground.legalise(self, new Vec3(aim.x, height, aim.z).add(quarter.scale(max)), true);
        if (point == null) {
            return false;
        }
        // The far point is on the opposite side of the subject, min out along the reversed
        // quarter.
        Vec3 line = Ground.legalise(self, new Vec3(aim.x, height, aim.z).subtract(quarter.scale(min)), true);
        if (line == null) {
            return false;
        }
        if (!move.fly(List.of(at, point, line), this.speed)) {
            return false;
        }
        // The entry point is set only after the mover accepts the path, so the phase becomes
        // "round" only once the path is committed.
        entry = point;
        return true;
    }

    @Override
    public boolean premiseHolds(AnimalHandle self) {
        return Ground.airborne(self);
    }
}
