package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Round the subject to one side, holding range between {@code min} and
 * {@code max}. The arc advances <i>around</i> the subject rather than on it.
 *
 * <p>The arc is stop-go: each leg is a straight line to a fresh point a turn of
 * 45 to 75 degrees along the circle. The leg is only re-cut when the subject has
 * moved away from the centre it was planned against.
 */
public final class ArcManeuver extends TargetedManeuver {

    private final int hand;
    private final double retreatOpeningThreshold;
    private final double retreatDistanceExtra;
    @Nullable
    private Vec3 leg;
    @Nullable
    private Vec3 centre;

    public ArcManeuver(Subject subject, double min, double max, float speed, int hand) {
        // The defaults let the subject open at up to 0.35 and let us sit up to 3 blocks past max
        // before the premise lapses.
        this(subject, min, max, speed, hand, ManeuverTuning.ARC_RETREAT_OPENING_THRESHOLD, ManeuverTuning.ARC_RETREAT_DISTANCE_EXTRA);
    }

    public ArcManeuver(Subject subject, double min, double max, float speed, int hand, double retreatOpeningThreshold, double retreatDistanceExtra) {
        super(subject, min, max, speed);
        // Any negative hand becomes -1 and anything else becomes +1, so the phase reads "right"
        // for zero.
        this.hand = hand < 0 ? -1 : 1;
        this.retreatOpeningThreshold = retreatOpeningThreshold;
        this.retreatDistanceExtra = retreatDistanceExtra;
    }

    @Override
    public String phase() {
        return hand > 0 ? "right" : "left";
    }

    @Override
    public void begin(AnimalHandle self, Waypoints move) {
        budgetFor(max);
    }

    @Override
    public boolean running(AnimalHandle self) {
        // Only counts as running while we are inside the minimum range.
        return distance(self) < min;
    }

    @Override
    public Maneuver.Status tick(AnimalHandle self, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        Vec3 aim = aim(self);

        // Re-cut the leg once the subject has drifted more than 2.5 blocks from the
        // centre the current leg was planned against.
        if (leg == null || centre == null || Ground.flatDistSq(centre, aim) > ManeuverTuning.ARC_RECENTRE * ManeuverTuning.ARC_RECENTRE) {
            Vec3 cut = cutLeg(self, aim);
            if (cut == null) {
                return blocked(self) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
            }
            unblocked();
            leg = cut;
            centre = aim;
            // Drop the steering held for the previous leg.
            releaseSteering();
        }
        // Reaching the current leg ends the maneuver. One run flies a single leg of the arc.
        if (at(self, leg)) {
            return Maneuver.Status.SUCCEEDED;
        }
        steer(move, leg, speed);
        // Stall is judged on the flat distance still to go to the leg, not on range to the
        // subject.
        return stalled(Math.sqrt(Ground.flatDistSq(self.bodyPosition(), leg))) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    /**
     * The next leg of the arc: our bearing from the subject, turned by a seeded
     * 45 to 75 degrees on our hand, at a radius eased toward the
     * {@code min}..{@code max} band.
     */
    @Nullable
    private Vec3 cutLeg(AnimalHandle self, Vec3 aim) {
        Vec3 out = Ground.bearing(self, aim, self.bodyPosition());
        double d = distance(self);
        // With min 4 and max 10, d 14 gives want 10 and radius 14 - 4 * 0.35 = 12.6. d 2 gives
        // radius 4. Inside the band, radius stays d.
        double want = Mth.clamp(d, min, max);
        // Inside the minimum we back out fully; outside the band we only ease in part of the way.
        double ease = d < min ? ManeuverTuning.ARC_OPEN_EASE : ManeuverTuning.ARC_RADIUS_EASE;
        double radius = d + (want - d) * ease;
        double spread = Seeds.unit(self.faunaId(), ticks) * 30;
        double degrees = ManeuverTuning.ARC_LEG_DEGREES + spread;
        Vec3 turned = Ground.rotateY(out, Math.toRadians(degrees) * hand);
        // Leaving out the 1 to 75 degree turn, the leg is legalised for the air only when we are
        // already airborne. A null result makes tick() count the attempt as blocked.
        return Ground.legalise(self, aim.add(turned.scale(radius)), Ground.airborne(self));
    }

    @Override
    public boolean premiseHolds(AnimalHandle self) {
        Vec3 toUs = Ground.bearing(self, subject.estimate(), self.bodyPosition());
        double closure = subject.velocity().dot(toUs);
        // If the subject closes on us faster than 0.45 along our bearing, the arc no longer holds.
        if (closure > ManeuverTuning.COMMITTED_CLOSURE) {
            return false;
        }
        double opening = -closure;
        double d = distance(self);
        // The negated comparisons let a NaN opening or distance count as holding. With defaults
        // and max 10, the premise lapses beyond 13 blocks.
        return !(opening > retreatOpeningThreshold) && !(d > max + retreatDistanceExtra);
    }
}
