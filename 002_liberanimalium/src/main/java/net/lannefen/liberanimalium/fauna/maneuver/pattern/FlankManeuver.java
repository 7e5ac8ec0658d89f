package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Work round behind the subject rather than closing on its front. Each point
 * is up to 45 degrees further round toward the subject's back, at a radius eased
 * toward {@code min}. The point is re-taken when reached or once the subject has
 * turned more than 35 degrees since it was taken.
 */
public final class FlankManeuver extends TargetedManeuver {

    @Nullable
    private Vec3 point;
    @Nullable
    private Vec3 tookAt;

    public FlankManeuver(Subject subject, double min, double max, float speed) {
        super(subject, min, max, speed);
    }

    @Override
    public void begin(AnimalHandle self, Waypoints move) {
        budgetFor(max);
    }

    @Override
    public boolean running(AnimalHandle self) {
        return true;
    }

    @Override
    public Maneuver.Status tick(AnimalHandle self, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        // The success tests wait 10 ticks. With min 3, being within 4.5 blocks ends the flank.
        if (ticks >= 10) {
            if (behind(self) || distance(self) <= min + 1.5) return Maneuver.Status.SUCCEEDED;
        }
        // The point is re-taken on reaching it as well as on a turn, so the flank walks round in
        // steps.
        if (point == null || tookAt == null || turned() || at(self, point)) {
            Vec3 taken = take(self);
            if (taken == null) {
                return blocked(self) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
            }
            unblocked();
            point = taken;
            // This records the subject's facing at take time for the turn test.
            tookAt = subject.facing();
            // Drop the steering held for the previous point.
            releaseSteering();
        }
        steer(move, point, speed);
        return stalled(Math.sqrt(Ground.flatDistSq(self.bodyPosition(), point))) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    /**
     * Behind when our bearing from the subject points against its facing.
     */
    private boolean behind(AnimalHandle self) {
        Vec3 toUs = Ground.bearing(self, subject.estimate(), self.bodyPosition());
        // A dot below -0.15 means more than about 98.6 degrees off the subject's facing.
        return subject.facing().dot(toUs) < ManeuverTuning.FLANK_BEHIND_DOT;
    }

    private boolean turned() {
        // The clamp stops rounding just past plus or minus 1 from turning acos into NaN.
        double dot = Mth.clamp(subject.facing().dot(tookAt), -1, 1);
        return Math.toDegrees(Math.acos(dot)) > ManeuverTuning.FLANK_REAIM_DEGREES;
    }

    @Nullable
    private Vec3 take(AnimalHandle self) {
        Vec3 aim = aim(self);
        Vec3 back = subject.facing().scale(-1);
        Vec3 out = Ground.bearing(self, aim, self.bodyPosition());
        double d = distance(self);
        double want = min;
        // Inside min we back out fully; outside we only ease in part of the way.
        double ease = d < min ? 1.0 : 0.35;
        // Want is always min. With min 3, d 10 gives 10 - 7 * 0.35 = 7.55, and d 2 gives 3.
        double radius = d + (want - d) * ease;
        // toGo is the angle from our bearing to the subject's back. A toGo of 120 steps 45, and a
        // toGo of 20 lands right on the back.
        double toGo = Math.toDegrees(Math.acos(Mth.clamp(out.dot(back), -1, 1)));
        double step = Math.min(45, toGo);
        Vec3 left = Ground.rotateY(out, Math.toRadians(step));
        Vec3 right = Ground.rotateY(out, -Math.toRadians(step));
        // Both turn directions are tried, and the one nearer the back is kept. On a tie, the
        // positive rotation wins.
        Vec3 turned = left.dot(back) >= right.dot(back) ? left : right;
        List<Vec3> fan = Ground.fan(aim, turned, radius, ManeuverTuning.FLANK_SAMPLES, ManeuverTuning.FLANK_SPREAD_DEGREES);
        return Ground.firstFit(self, fan, Ground.airborne(self));
    }
}
