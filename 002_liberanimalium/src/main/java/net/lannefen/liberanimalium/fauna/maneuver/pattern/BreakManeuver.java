package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/**
 * Break off in the air: fly straight away from the subject, climbing, until the
 * demanded distance is open. Succeeds once that distance is reached or the
 * flight path has been flown out.
 */
public final class BreakManeuver extends TargetedManeuver {

    private final double demanded;
    @Nullable
    private Vec3 out;

    public BreakManeuver(Subject subject, double need, float speed) {
        // Min and max are both the demanded distance.
        super(subject, need, need, speed);
        this.demanded = need;
    }

    @Override
    public String phase() {
        return out == null ? "cut" : "extend";
    }

    @Override
    public boolean running(AnimalHandle self) {
        return true;
    }

    @Override
    public void begin(AnimalHandle self, Waypoints move) {
        budgetFor(demanded);
    }

    @Override
    public Maneuver.Status tick(AnimalHandle self, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        // This is tested before any path is cut, so a start already far enough succeeds without
        // flying.
        if (distance(self) >= demanded) {
            return Maneuver.Status.SUCCEEDED;
        }
        if (out == null) {
            if (!cut(self, move)) {
                return blocked(self) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
            }
            unblocked();
        }
        // A flown-out path counts as success even if the full distance was not opened.
        if (move.idle()) {
            return Maneuver.Status.SUCCEEDED;
        }
        // Progress is measured as the distance still to open, not distance from where we started.
        return stalled(Math.max(0, demanded - distance(self))) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    private boolean cut(AnimalHandle self, Waypoints move) {
        Vec3 at = self.bodyPosition();
        Vec3 away = Ground.bearing(self, subject.estimate(), at);
        // Climb by our turn radius at the current speed.
        double climb = self.turnRadius(self.velocity().length());
        // The point lies the demanded distance from us, not from the subject. Starting 5 out with
        // 12 demanded gives about 17 from the subject when flying straight away.
        Vec3 point = Ground.legalise(self, at.add(away.scale(demanded)).add(0, climb, 0), true);
        if (point == null) {
            return false;
        }
        if (!move.fly(List.of(at, point), speed)) {
            return false;
        }
        // The out point is set only after the mover accepts the path, so a rejected path is cut
        // again on the next tick.
        out = point;
        return true;
    }

    @Override
    public boolean premiseHolds(AnimalHandle self) {
        return Ground.airborne(self);
    }
}
