package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.MoveStyles;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Move to a vantage on a ring around the subject that puts something between us
 * and its eyes. Line of sight is tested from our body's middle to the subject's
 * eye. When no point on the ring is hidden, the point the subject attends to
 * least is taken instead.
 */
public final class CoverManeuver extends TargetedManeuver {

    @Nullable
    private Vec3 vantage;
    @Nullable
    private Vec3 chosenAgainst;
    private boolean hidden;
    private final double springMargin;

    public CoverManeuver(Subject subject, double min, double max, float speed) {
        // The default spring margin is 3.0.
        this(subject, min, max, speed, ManeuverTuning.SPRING_MARGIN);
    }

    public CoverManeuver(Subject subject, double min, double max, float speed, double springMargin) {
        super(subject, min, max, speed);
        this.springMargin = springMargin;
    }

    @Override
    public String phase() {
        return hidden ? "hidden" : "exposed";
    }

    @Override
    public void begin(AnimalHandle self, Waypoints move) {
        // The first budget is the vantage radius, twice the spring range.
        budgetFor(vantage(self));
    }

    @Override
    public Maneuver.Status tick(AnimalHandle self, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        Vec3 aim = aim(self);

        // Choose a new vantage once the subject has moved more than 3 blocks from
        // where it stood when the current one was chosen.
        boolean drifted = chosenAgainst == null || Ground.flatDistSq(chosenAgainst, aim) > 3.0 * 3.0;
        if (vantage == null || drifted) {
            // take() also sets the hidden flag that phase() reports.
            Vec3 taken = take(self, aim);
            if (taken == null) {
                return blocked(self) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
            }
            unblocked();
            vantage = taken;
            chosenAgainst = aim;
            // Drop the steering held for the old vantage.
            releaseSteering();
            // Budget the walk from here to the new vantage.
            budgetFor(Math.sqrt(Ground.flatDistSq(self.bodyPosition(), taken)));
        }
        if (at(self, vantage)) {
            return Maneuver.Status.SUCCEEDED;
        }
        steer(move, vantage, speed);
        return stalled(Math.sqrt(Ground.flatDistSq(self.bodyPosition(), vantage))) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    /**
     * Scans eight points on a ring around the subject, starting from our own
     * bearing, and returns the first one hidden from the subject's eye; failing
     * that, the exposed point the subject attends to least.
     */
    @Nullable
    private Vec3 take(AnimalHandle self, Vec3 aim) {
        // The ring sits at our current range, held between min and the vantage radius.
        double radius = Mth.clamp(distance(self), min, vantage(self));
        // Starting the ring at our own bearing from the subject means the scan tries the nearest
        // side first.
        double phase = Math.atan2(self.bodyPosition().z - aim.z, self.bodyPosition().x - aim.x);
        List<Vec3> ring = Ground.ring(aim, radius, ManeuverTuning.COVER_SAMPLES, phase);
        Vec3 fallback = null;
        double fallbackAttention = Double.MAX_VALUE;
        Vec3 eye = subject.estimate().add(0, subject.eyeHeight(), 0);
        for (Vec3 raw : ring) {
            // Points that cannot be legalised are skipped, neither hidden nor fallback.
            Vec3 point = Ground.legalise(self, raw, Ground.airborne(self));
            if (point == null) {
                continue;
            }
            // Test sight from our body's middle, not our feet.
            Vec3 from = point.add(0, self.bounds().getYsize() * 0.5, 0);
            if (!self.lineOfSight(from, eye)) {
                hidden = true;
                // The first hidden point in scan order wins, and the rest of the ring is not
                // tested.
                return point;
            }
            // No cover on this point: remember the least watched of the exposed ones.
            double attention = subject.attentionOn(point);
            // A strict comparison keeps the earlier point on equal attention.
            if (attention < fallbackAttention) {
                fallbackAttention = attention;
                fallback = point;
            }
        }
        // If all eight points fail to legalise, this returns null and tick() counts a blocked
        // attempt.
        hidden = false;
        return fallback;
    }

    /**
     * The vantage radius: twice our springing range.
     */
    private double vantage(AnimalHandle self) {
        // A spring range of 4 gives a vantage radius of 8.
        return MoveStyles.springRange(self, springMargin) * ManeuverTuning.COVER_VANTAGE_MULTIPLE;
    }

    @Override
    public boolean premiseHolds(AnimalHandle self) {
        // Lapses once we are within springing range of the subject.
        return !MoveStyles.withinSpring(self, subject, springMargin);
    }
}
