package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Shared placement arithmetic beneath the maneuver layer, holding nothing between calls:
 * legalising candidate points to reachable ground or flight height through
 * {@link AnimalHandle}, plus bearings, rings and fans of candidate points.
 */
public final class Ground {
    private Ground() {}

    /**
     * The first legalisable point among {@code offered}, walking it in order.
     *
     * @param handle   the driver
     * @param offered  candidates, in order of preference; nulls are skipped
     * @param airborne legalise to the flight floor instead of the ground
     * @return the first point that legalised, or null if none did
     */
    @Nullable
    public static Vec3 firstFit(AnimalHandle handle, List<Vec3> offered, boolean airborne) {
        // Candidates are tried in order, and legalise runs only until the first one succeeds.
        for (Vec3 raw : offered) {
            if (raw == null) continue;
            Vec3 point = legalise(handle, raw, airborne);
            if (point != null) return point;
        }
        return null;
    }

    /**
     * The legalisable point among {@code offered} with the greatest total distance to the
     * points in {@code away}. With {@code away} empty, the first legalisable point.
     *
     * @param handle   the driver
     * @param offered  candidates; nulls are skipped
     * @param airborne legalise to the flight floor
     * @param away     points to keep away from
     * @return the farthest legalisable candidate, or null if none legalised
     */
    @Nullable
    public static Vec3 bestFit(AnimalHandle handle, List<Vec3> offered, boolean airborne, List<Vec3> away) {
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Vec3 raw : offered) {
            if (raw == null) continue;
            Vec3 point = legalise(handle, raw, airborne);
            if (point == null) continue;
            // With nothing to avoid there is no scoring; the first legal candidate wins.
            if (away.isEmpty()) return point;
            // The score is a sum, so being very far from one source can outweigh being close to
            // another.
            double score = 0;
            for (Vec3 source : away) score += point.distanceTo(source);
            // Strictly greater, so on a tied score the earlier candidate is kept.
            if (score > bestScore) {
                bestScore = score;
                best = point;
            }
        }
        return best;
    }

    /**
     * {@code raw} snapped to standable ground near it, falling back to swimmable water for
     * a water-capable creature. When airborne, lifted to the flight floor instead and
     * rejected if that point is blocked.
     *
     * @param handle   the driver
     * @param raw      a point, possibly floating or sunk
     * @param airborne legalise to the flight floor instead of the ground
     * @return the legal point, or null if nothing reachable is near
     */
    @Nullable
    public static Vec3 legalise(AnimalHandle handle, Vec3 raw, boolean airborne) {
        if (airborne) {
            // A blocked flight point is rejected; the caller moves on to its next candidate.
            Vec3 lifted = flightFloor(handle, raw);
            // An airborne point is only lifted and checked; no ground or water search is made.
            return handle.isBlockedAt(lifted) ? null : lifted;
        }
        // Rounded down to the block containing the point.
        BlockPos approx = BlockPos.containing(raw);
        BlockPos standable = handle.findStandableNear(approx);
        // Water is only tried when no ground was found and the species may swim.
        if (standable == null && handle.species().movement().allows(MoveMode.WATER))
            standable = handle.findSwimmableNear(approx);
        // The point is returned at the block's bottom centre, offset half a block in x and z.
        return standable == null ? null : Vec3.atBottomCenterOf(standable);
    }

    /**
     * {@code p} raised to at least 4 blocks above the ground found near it.
     *
     * @param handle the driver
     * @param p      a point, possibly low
     * @return {@code p} when it is high enough or no ground is found, else {@code p} at the flight floor
     */
    public static Vec3 flightFloor(AnimalHandle handle, Vec3 p) {
        double ground = handle.groundHeightNear(p, p.y, 8.0);
        // NaN means no ground was found near the point; it is returned unchanged.
        if (Double.isNaN(ground)) return p;
        // Ground at 64 puts the floor at 68: a point at y 66 is raised to 68, while one at y 70
        // stays.
        double minY = ground + ManeuverTuning.FLIGHT_CLEARANCE;
        return p.y < minY ? new Vec3(p.x, minY, p.z) : p;
    }

    /**
     * The height to hold over a target at {@code aim}: {@code aim.y} plus whatever part of
     * {@code standoffHeight} the air gap below the aim does not already cover.
     *
     * @param handle            the driver
     * @param aim               the target point
     * @param standoffHeight    the wanted height above the target, blocks
     * @return the hold height
     */
    public static double attackHeight(AnimalHandle handle, Vec3 aim, double standoffHeight) {
        // Standoff 6 over an air gap of 2 holds at aim.y + 4; a gap of 8 or more holds at aim.y.
        return aim.y + Math.max(0.0, standoffHeight - Wings.of(handle).airGapBelow(aim));
    }

    /** Whether the creature is flying right now ({@link AnimalHandle#currentMode()}). */
    public static boolean airborne(AnimalHandle handle) {
        return handle.currentMode() == MoveMode.AIR;
    }

    /**
     * Arrival tolerance for one walk: 1.5 times the creature's width (at least 1),
     * plus 1.5, so wide creatures get a wider tolerance.
     *
     * @param handle the driver — its width
     * @return the radius in blocks, not squared
     */
    public static double arrivalTolerance(AnimalHandle handle) {
        // Width 0.6 gives 1.5 × 1 + 1.5 = 3 blocks; width 2 gives 4.5.
        return ManeuverTuning.ARRIVAL_BODIES * Math.max(1.0, handle.bounds().getXsize()) + ManeuverTuning.ARRIVAL_SLACK;
    }

    /**
     * Horizontal distance squared, ignoring y.
     *
     * @param a first point
     * @param b second point
     * @return the squared horizontal gap in blocks
     */
    public static double flatDistSq(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * The horizontal unit bearing from {@code from} to {@code to}. When the two points
     * coincide horizontally, the creature's flat look direction is used instead.
     *
     * @param handle the driver — supplies the look fallback
     * @param from   origin; y ignored
     * @param to     target; y ignored
     * @return the horizontal unit vector, or {@code (0, 0, 1)} if the look is vertical too
     */
    public static Vec3 bearing(AnimalHandle handle, Vec3 from, Vec3 to) {
        Vec3 delta = new Vec3(to.x - from.x, 0, to.z - from.z);
        // A squared threshold of 1.0E-4 means a horizontal gap of 0.01 blocks or less counts as
        // coinciding.
        if (delta.lengthSqr() > 1.0E-4) return delta.normalize();
        Vec3 look = handle.lookDirection();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        return flat.lengthSqr() > 1.0E-4 ? flat.normalize() : new Vec3(0, 0, 1);
    }

    /**
     * {@code v} turned about the vertical (y) axis by {@code radians}.
     *
     * @param v       the direction
     * @param radians signed turn
     * @return the turned vector
     */
    public static Vec3 rotateY(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Positive radians turn +x toward +z: (1,0,0) turned by π/2 gives (0,0,1). y is kept.
        return new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }

    /**
     * Points on a horizontal ring about {@code centre}, evenly spaced from {@code phase}.
     *
     * @param centre  the ring's centre — its y rides every point
     * @param radius  ring radius in blocks
     * @param samples point count
     * @param phase   start angle in radians
     * @return the points in sample order; empty for {@code samples == 0}
     */
    public static List<Vec3> ring(Vec3 centre, double radius, int samples, double phase) {
        // samples 0 skips the loop before any division; a negative count makes the ArrayList
        // constructor throw.
        List<Vec3> out = new ArrayList<>(samples);
        for (int i = 0; i < samples; i++) {
            // 4 samples at phase 0 give angles 0, π/2, π and 3π/2.
            double angle = phase + i * (Math.PI * 2 / samples);
            out.add(centre.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
        }
        return out;
    }

    /**
     * Points fanned about {@code heading} from {@code origin}: the first along the
     * heading, then alternating sides at growing angles out to about
     * {@code spreadDegrees}, each {@code distance} away.
     *
     * @param origin         the fan's apex
     * @param heading        the direction of the centre ray
     * @param distance       each ray's length scale
     * @param samples        candidate count
     * @param spreadDegrees  the fan's half-opening
     * @return the candidates in order; empty for {@code samples == 0}
     */
    public static List<Vec3> fan(Vec3 origin, Vec3 heading, double distance, int samples, double spreadDegrees) {
        List<Vec3> out = new ArrayList<>(samples);
        double spread = Math.toRadians(spreadDegrees);
        for (int i = 0; i < samples; i++) {
            // Indices 0 to 4 give steps 0, 1, 1, 2, 2 with signs +, -, +, -, +.
            int step = (i + 1) / 2;
            double sign = (i % 2 == 0) ? 1 : -1;
            // The first sample rides the centre ray; later ones alternate sides, stepping outward.
            double angle = step == 0 ? 0 : sign * spread * step / Math.max(1, samples / 2);
            // The heading is not normalised here, so only a unit heading puts each point exactly
            // distance away.
            out.add(origin.add(rotateY(heading, angle).scale(distance)));
        }
        return out;
    }
}
