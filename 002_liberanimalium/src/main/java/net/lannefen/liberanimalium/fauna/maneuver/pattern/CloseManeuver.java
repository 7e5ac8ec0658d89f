package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/**
 * Close on the subject and either hold or drive through. The point we steer to
 * is led ahead along the subject's velocity, with the lead capped.
 *
 * <p>Holding stops within {@code min} and dwells there, staying in contact while
 * within {@code ring}. Driving through never stops: it aims {@code ring} past the
 * subject and succeeds once it is that far beyond it along the approach.
 */
public final class CloseManeuver extends TargetedManeuver {

    private final double ring;
    private final boolean driveThrough;
    private final int dwell;
    private int contactTicks;
    @Nullable
    private Vec3 line;
    @Nullable
    private Vec3 approachDir;

    public CloseManeuver(Subject subject, double min, double max, float speed, double ring, boolean driveThrough, int dwell) {
        super(subject, min, max, speed);
        this.ring = ring;
        this.driveThrough = driveThrough;
        // Holding dwells at least 7 ticks, whatever smaller value is given.
        this.dwell = Math.max(7, dwell);
    }

    @Override
    public String phase() {
        return contactTicks > 0 ? "contact" : "charge";
    }

    @Override
    public void begin(AnimalHandle self, Waypoints move) {
        // For d 10, min 2 and ring 3, the budget is 13. For d 1, it is 2 + 3 = 5.
        double need = Math.max(distance(self), min) + ring;
        budgetFor(need);
        Vec3 toTarget = subject.flatEstimate(self.bodyPosition().y).subtract(self.bodyPosition());
        // When we start on top of the subject, the approach direction stays null here and cut()
        // fills it from its first heading.
        if (toTarget.lengthSqr() > 1.0E-6) {
            approachDir = toTarget.normalize();
        }
    }

    @Override
    public boolean running(AnimalHandle self) {
        // At rest while in contact.
        return contactTicks == 0;
    }

    @Override
    public Maneuver.Status tick(AnimalHandle self, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        double d = distance(self);
        if (!driveThrough) {
            // Contact begins within min and is kept while within ring.
            if (contactTicks > 0 ? d <= ring : d <= min) {
                if (contactTicks == 0) {
                    // Steering is released only on the first contact tick, not on every tick while
                    // stopped.
                    releaseSteering();
                }
                move.stop();
                // The count is pre-incremented, so with dwell 7 success comes on the 7th straight
                // tick in contact.
                return ++contactTicks >= dwell ? Maneuver.Status.SUCCEEDED : Maneuver.Status.RUNNING;
            }
            if (contactTicks > 0) {
                // Contact lost: resume the approach with a fresh budget.
                contactTicks = 0;
                releaseSteering();
                budgetFor(Math.max(d, min) + ring);
            }
        } else if (approachDir != null) {
            // Done once we are ring past the subject along the approach direction.
            Vec3 deltaFromTarget = self.bodyPosition().subtract(subject.flatEstimate(self.bodyPosition().y));
            // The approach direction is fixed, so this measures overshoot along the original line
            // even if the subject sidesteps.
            double pastTarget = deltaFromTarget.dot(approachDir);
            if (pastTarget >= ring) {
                return Maneuver.Status.SUCCEEDED;
            }
        }
        // Reaching the last steered point also ends a drive-through, even when it is short of ring
        // past the subject.
        if (driveThrough && line != null && at(self, line)) {
            return Maneuver.Status.SUCCEEDED;
        }
        Vec3 want = cut(self, d);
        Vec3 point = Ground.legalise(self, want, Ground.airborne(self));
        if (point == null) {
            return blocked(self) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
        }
        unblocked();
        // The steer point moves only when the new point is over 2 blocks away, so small shifts in
        // the led point do not re-steer every tick.
        if (line == null || line.distanceToSqr(point) > ManeuverTuning.REAIM * ManeuverTuning.REAIM) {
            line = point;
        }
        steer(move, line, speed);
        return stalled(d) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    private Vec3 cut(AnimalHandle self, double d) {
        // Lead the subject by three ticks per block of distance, at most 20.
        double lead = Math.min(ManeuverTuning.MAX_LEAD_TICKS, d * ManeuverTuning.TICKS_PER_BLOCK);
        Vec3 ahead = subject.estimate().add(subject.velocity().scale(lead));
        Vec3 flat = new Vec3(ahead.x, self.bodyPosition().y, ahead.z);
        Vec3 heading = Ground.bearing(self, self.bodyPosition(), flat);
        // This fills the approach direction only when begin() left it null. Once set, it is never
        // replaced.
        if (approachDir == null && heading.lengthSqr() > 1.0E-6) {
            approachDir = heading;
        }
        // Drive through: aim ring past the subject. Hold: stop min short of it.
        return flat.add(heading.scale(driveThrough ? ring : -min));
    }
}
