package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Hold a turning ring around the subject until the animal has swept a seeded 45 to 75 degrees of
 * <b>flat</b> bearing around it.
 *
 * <p>The subject is re-sampled every tick, and when it has moved more than 2.5 blocks (flat) from the
 * ring's centre the loiter is <b>re-aimed</b> around its new position. The ring's height comes from
 * {@link Ground#attackHeight}. {@link #premiseHolds} gives up when the animal is no longer airborne,
 * the subject closes on us or pulls away too fast, or the subject is more than 3 blocks beyond
 * {@code max}.
 */
public final class OrbitManeuver extends TargetedManeuver {

    private final int hand;
    private final double standoffHeight;

    @Nullable private Vec3 centre;
    private double swept;
    private double sweepWanted;

    public OrbitManeuver(Subject subject, double min, double max, float speed, int hand, double standoffHeight) {
        super(subject, min, max, speed);
        // Normalise the turn hand to -1 (left) or +1 (right).
        this.hand = hand < 0 ? -1 : 1;
        this.standoffHeight = standoffHeight;
    }

    @Override
    public String phase() {
        return hand > 0 ? "right" : "left";
    }

    @Override
    public boolean running(AnimalHandle body) {
        return false;
    }

    @Override
    public void begin(AnimalHandle body, Waypoints move) {
        budgetFor(max);
    }

    @Override
    public Status tick(AnimalHandle body, Waypoints move) {
        // Re-cut the ring whenever the subject has drifted more than 2.5 blocks (flat) from its centre;
        // the turn completes once it has swept {@code sweepWanted} degrees.
        if (routeFailed(move)) {
            return Status.FAILED;
        }
        Vec3 at = subject.estimate();
        // The first tick always cuts a ring because centre starts null. 6.25 is 2.5 squared, since
        // flatDistSq returns a squared distance.
        if (centre == null || Ground.flatDistSq(centre, at) > ManeuverTuning.ARC_RECENTRE * ManeuverTuning.ARC_RECENTRE) {
            if (!cutRing(body, move, at)) {
                // With no legal ring, keep running until blocked(body) reports it should give up.
                return blocked(body) ? Status.FAILED : Status.RUNNING;
            }
            unblocked();
        }

        double now = bearingFrom(centre, body.bodyPosition());
        // lastBearing is reset to NaN on every cut, so the first sample after a re-aim adds no
        // sweep.
        if (Double.isNaN(lastBearing)) {
            lastBearing = now;
        }
        // wrapDegrees keeps each step in -180..180, so crossing the seam counts as a small turn:
        // 179 to -179 adds 2 degrees, not 358.
        swept += Math.abs(Mth.wrapDegrees(now - lastBearing));
        lastBearing = now;
        return swept >= sweepWanted ? Status.SUCCEEDED : Status.RUNNING;
    }

    /** Fly a fresh ring around the subject's current position; false if nowhere legal will take it. */
    private boolean cutRing(AnimalHandle body, Waypoints move, Vec3 at) {
        double from = distance(body);
        double floor = body.turnRadius(body.velocity().length());
        // Both bounds are raised to the turn-radius floor, so the ring is never tighter than the
        // animal can fly. For example, from 20, min 6, max 12 and floor 4 give a wanted radius of
        // 12, and the eased radius is 20 + (12 - 20) * 0.35 = 17.2.
        double radiusWanted = Mth.clamp(from, Math.max(min, floor), Math.max(max, floor));

        // Jump straight to the wanted radius when inside {@code min}, otherwise ease part of the way there.
        double radius = Math.max(floor, from + (radiusWanted - from) * (from < min ? ManeuverTuning.ARC_OPEN_EASE : ManeuverTuning.ARC_RADIUS_EASE));

        Vec3 ringAt = Ground.legalise(body, new Vec3(at.x, ringHeight(body, at), at.z), true);
        if (ringAt == null) {
            return false;
        }

        // The draw depends on the animal and the tick count, so each re-aim sets a fresh target.
        // The class contract is 45 to 75 degrees.
        double degrees = ManeuverTuning.ARC_LEG_DEGREES + Seeds.unit(body.faunaId(), ticks) * ManeuverTuning.ARC_LEG_SPREAD;
        this.sweepWanted = degrees;
        // A re-aim restarts the sweep count from zero.
        this.swept = 0;
        this.lastBearing = Double.NaN;
        this.centre = at;
        move.loiter(ringAt, radius, hand, speed);
        return true;
    }

    /** Flat bearing of {@code of} from {@code from}, in degrees. */
    private static double bearingFrom(Vec3 from, Vec3 of) {
        return Math.toDegrees(Math.atan2(of.x - from.x, of.z - from.z));
    }

    private double lastBearing = Double.NaN;

    /** The altitude the ring is cut at. */
    private double ringHeight(AnimalHandle body, Vec3 at) {
        return Ground.attackHeight(body, at, standoffHeight);
    }

    @Override
    public boolean premiseHolds(AnimalHandle body) {
        if (!Ground.airborne(body)) {
            return false;
        }
        Vec3 toUs = Ground.bearing(body, subject.estimate(), body.bodyPosition());
        double closing = subject.velocity().dot(toUs);
        // A positive value means the subject is moving toward the animal. Closing faster than 0.45
        // ends the orbit, and so does pulling away faster than 0.35.
        if (closing > ManeuverTuning.COMMITTED_CLOSURE) {
            return false;
        }
        if (-closing > ManeuverTuning.ARC_RETREAT_OPENING_THRESHOLD) {
            return false;
        }
        return !(distance(body) > max + ManeuverTuning.ARC_RETREAT_DISTANCE_EXTRA);
    }
}
