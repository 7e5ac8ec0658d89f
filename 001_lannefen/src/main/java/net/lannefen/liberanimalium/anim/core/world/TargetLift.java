package net.lannefen.liberanimalium.anim.core.world;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.GameMath;
import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * Lifting a joint chain off nearby boxes by arcing it about a horizontal axis
 * perpendicular to its overall direction, each link turning about the joint
 * before it.
 */
public final class TargetLift {

    private TargetLift() {}

    /**
     * The chain's horizontal direction crossed with up: the rotation axis, or
     * {@code null} when the end is straight above or below the root.
     */
    public static Vec3 axis(Vec3[] world) {
        Vec3 forward = world[world.length - 1].subtract(world[0]);
        Vec3 flat = new Vec3(forward.x, 0.0, forward.z);
        // The horizontal length is under 1e-4.
        if (flat.lengthSqr() < 1.0e-8) {
            return null;
        }
        // The result has unit length. For a chain along +x the axis is +z, and positive angles
        // then lift points ahead of a pivot upward.
        return GameMath.normalize(flat).cross(new Vec3(0.0, 1.0, 0.0));
    }

    /**
     * The chain rotated about {@code axis}, cumulatively: joint {@code k}
     * turns everything past it so that the total reached by segment {@code k}
     * is {@code rad * ease(k / segments, power)}.
     */
    public static Vec3[] arced(Vec3[] world, Vec3 axis, double rad, double power) {
        // The input array is left unchanged; entries are replaced, never mutated.
        Vec3[] out = world.clone();
        int segments = world.length - 1;
        if (segments < 1) {
            return out;
        }
        double reached = 0.0;
        for (int k = 1; k <= segments; k++) {
            // Turns are successive differences of the eased total. Power 2 with two segments gives
            // 0.75·rad then 0.25·rad; power 1 splits the angle evenly.
            double turn = rad * ease(k / (double) segments, power) - reached;
            reached += turn;
            double c = Math.cos(turn);
            double s = Math.sin(turn);
            // The pivot is the already-moved joint, so each turn carries the earlier ones along.
            Vec3 pivot = out[k - 1];
            for (int i = k; i < out.length; i++) {
                Vec3 v = out[i].subtract(pivot);
                // Rodrigues rotation of v about the unit axis
                out[i] = pivot.add(v.scale(c)
                        .add(axis.cross(v).scale(s))
                        .add(axis.scale(axis.dot(v) * (1.0 - c))));
            }
        }
        return out;
    }

    /** {@code 1 - (1-t)^power}. */
    public static double ease(double t, double power) {
        return 1.0 - Math.pow(1.0 - t, power);
    }

    /**
     * Whether every joint past the root, and the same joint moved by
     * {@code lead}, stays at least its radius plus {@code clear} from the
     * boxes.
     */
    public static boolean clear(Vec3[] world, double[] radii, List<Box> boxes,
            double clear, Vec3 lead) {
        for (int i = 1; i < world.length; i++) {
            // Radii are clamped to the last entry, so at least one radius is needed. The root is
            // never tested.
            double r = radii[Math.min(i, radii.length - 1)] + clear;
            if (touches(world[i], r, boxes) || touches(world[i].add(lead), r, boxes)) {
                return false;
            }
        }
        return true;
    }

    private static boolean touches(Vec3 c, double r, List<Box> boxes) {
        for (Box b : boxes) {
            double dx = Math.max(Math.max(b.minX - c.x, 0.0), c.x - b.maxX);
            double dy = Math.max(Math.max(b.minY - c.y, 0.0), c.y - b.maxY);
            double dz = Math.max(Math.max(b.minZ - c.z, 0.0), c.z - b.maxZ);
            // The comparison is strict, so a joint exactly r away is clear.
            if (dx * dx + dy * dy + dz * dz < r * r) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arc angle needed for the chain to clear {@code boxes}: 0 when it is
     * already clear or has no horizontal direction, {@code maxRad} when even
     * the full arc is not clear, otherwise found by six bisection steps.
     */
    public static double lift(Vec3[] world, double[] radii, List<Box> boxes,
            Vec3 lead, double maxRad, double clear, double power) {
        if (world.length < 2 || boxes.isEmpty() || clear(world, radii, boxes, clear, lead)) {
            return 0.0;
        }
        Vec3 axis = axis(world);
        if (axis == null) {
            return 0.0;
        }
        if (!clear(arced(world, axis, maxRad, power), radii, boxes, clear, lead)) {
            return maxRad;
        }
        double lo = 0.0;
        double hi = maxRad;
        // hi always holds a clear angle and lo an unclear one. Six halvings leave a gap of
        // maxRad/64, so maxRad = 1 overshoots by under 0.016. The result is the smallest clear
        // angle only if clearance does not flip back as the angle grows.
        for (int i = 0; i < 6; i++) {
            double mid = 0.5 * (lo + hi);
            if (clear(arced(world, axis, mid, power), radii, boxes, clear, lead)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }
}
