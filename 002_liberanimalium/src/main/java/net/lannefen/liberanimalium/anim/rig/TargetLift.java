package net.lannefen.liberanimalium.anim.rig;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lifts a chain of points out of solid boxes by bending it upward as a whole,
 * the first point held fixed.
 */
public final class TargetLift {
    private TargetLift() {}

    /** The chain bent by [rad] about [axis]: each segment turns about its start point
     *  by its share of the eased total, so the first point stays where it is. */
    public static Vec3[] arced(Vec3[] world, Vec3 axis, double rad) {
        // Shallow copy. Vec3 is immutable, so the caller's array keeps its points.
        Vec3[] out = world.clone();
        int segments = world.length - 1;
        if (segments < 1) return out;
        double reached = 0;
        for (int k = 1; k <= segments; k++) {
            // Each segment adds only the rise of the eased total, so after segment k the chain has
            // turned rad·ease(k/segments). With two segments ease(0.5) = 0.96875: the first
            // segment turns 0.96875·rad and the second 0.03125·rad.
            double turn = rad * ease(k / (double) segments) - reached;
            reached += turn;
            double c = Math.cos(turn);
            double s = Math.sin(turn);
            // The pivot is the previous point after its own turn, and all later points turn with
            // it, so the turns add up along the chain.
            Vec3 pivot = out[k - 1];
            for (int i = k; i < out.length; i++) {
                Vec3 v = out[i].subtract(pivot);
                // Rodrigues rotation of v about the unit axis.
                out[i] = pivot.add(v.scale(c)
                        .add(axis.cross(v).scale(s))
                        .add(axis.scale(axis.dot(v) * (1 - c))));
            }
        }
        return out;
    }

    /** The horizontal axis across the chain's heading, or null when the chain's ends
     *  are vertically aligned. */
    public static Vec3 axis(Vec3[] world) {
        Vec3 forward = world[world.length - 1].subtract(world[0]);
        Vec3 flat = new Vec3(forward.x, 0, forward.z);
        if (flat.lengthSqr() < 1.0e-8) return null;
        // With forward along +x this gives +z, so a positive angle raises the far end.
        return flat.normalize().cross(new Vec3(0, 1, 0));
    }

    /** Quintic ease-out: most of the turn is spent on the first segments, all of it by t = 1. */
    public static double ease(double t) {
        return 1.0 - Math.pow(1.0 - t, 5.0);
    }

    /** The smallest bend (up to [maxRad]) that leaves the chain clear, found by six
     *  halvings; 0 when the chain is already clear or has no heading, [maxRad] when
     *  even the full bend does not clear it. */
    public static double lift(Vec3[] world, double[] radii, List<AABB> boxes, Vec3 lead,
            double maxRad, double clear) {
        if (world.length < 2 || boxes.isEmpty() || clear(world, radii, boxes, clear, lead)) return 0;
        Vec3 axis = axis(world);
        if (axis == null) return 0;
        if (!clear(arced(world, axis, maxRad), radii, boxes, clear, lead)) return maxRad;
        double lo = 0;
        double hi = maxRad;
        // hi always holds a bend known to clear, starting from the full bend that passed. Six
        // halvings leave it within maxRad/64 of the smallest clear bend.
        for (int i = 0; i < 6; i++) {
            double mid = 0.5 * (lo + hi);
            if (clear(arced(world, axis, mid), radii, boxes, clear, lead)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    /** Whether every point after the first, and every such point moved by [lead],
     *  stays farther than its radius plus [clear] from all boxes. */
    public static boolean clear(Vec3[] world, double[] radii, List<AABB> boxes, double clear, Vec3 lead) {
        for (int i = 1; i < world.length; i++) {
            // The last radius covers any points beyond the radii array, which must hold at least
            // one entry.
            double r = radii[Math.min(i, radii.length - 1)] + clear;
            // The first point is skipped because the bend never moves it.
            if (touches(world[i], r, boxes) || touches(world[i].add(lead), r, boxes)) return false;
        }
        return true;
    }

    private static boolean touches(Vec3 c, double r, List<AABB> boxes) {
        for (AABB box : boxes) {
            // Per-axis distance outside the box, 0 within its span. The strict < lets a point at
            // exactly r count as clear.
            double dx = Math.max(Math.max(box.minX - c.x, 0), c.x - box.maxX);
            double dy = Math.max(Math.max(box.minY - c.y, 0), c.y - box.maxY);
            double dz = Math.max(Math.max(box.minZ - c.z, 0), c.z - box.maxZ);
            if (dx * dx + dy * dy + dz * dz < r * r) return true;
        }
        return false;
    }
}
