package net.lannefen.liberanimalium.anim.rig;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lifts a chain of points clear of blocking collision boxes by bending it about one fixed
 * horizontal axis.
 *
 * <p>No Minecraft state: solid boxes arrive pre-gathered ({@link #lift}'s {@code boxes}). A point
 * clears when no box comes within its radius plus {@code clear} of either the point itself or the
 * point moved by {@code lead}.
 */
public final class TargetLift {

    private TargetLift() {}

    /**
     * The horizontal root-to-tip direction crossed with up, or null when the chain is vertical
     * (no axis to turn about).
     */
    public static Vec3 axis(Vec3[] world) {
        // Only the root and tip set the direction. The middle points do not affect the axis.
        Vec3 forward = world[world.length - 1].subtract(world[0]);
        Vec3 flat = new Vec3(forward.x, 0.0, forward.z);
        // A squared length under 1e-8 means the horizontal offset is below 1e-4.
        if (flat.lengthSqr() < 1.0e-8) return null;
        // The result is horizontal and of unit length. Forward (1,0,0) gives axis (0,0,1), and a
        // positive angle about it turns +x toward +y, so the chain lifts.
        return flat.normalize().cross(new Vec3(0.0, 1.0, 0.0));
    }

    /**
     * {@code world} rotated about {@code axis} by a total of {@code rad}, root-out: each joint turns
     * by its share of the eased angle and carries the rest of the chain with it, so the tip reaches
     * the full angle. At power 1 the turn is spread evenly over the joints.
     */
    public static Vec3[] arced(Vec3[] world, Vec3 axis, double rad, double power) {
        // The input array is left unchanged. Only the copy's slots are reassigned.
        Vec3[] out = world.clone();
        int segments = world.length - 1;
        if (segments < 1) return out;   // nothing to turn
        double reached = 0.0;
        for (int k = 1; k <= segments; k++) {
            // this joint's turn: the eased target angle, net of what's already reached
            double turn = rad * ease((double) k / segments, power) - reached;
            reached += turn;
            double c = Math.cos(turn);
            double s = Math.sin(turn);
            // This pivot has already been moved by earlier joints, so each turn carries the whole
            // remaining chain.
            Vec3 pivot = out[k - 1];
            for (int i = k; i < out.length; i++) {
                Vec3 v = out[i].subtract(pivot);
                // Rodrigues: v*cos + (axis x v)*sin + axis*(axis.v)*(1 - cos)
                out[i] = pivot.add(v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c))));
            }
        }
        return out;
    }

    /** Ease-out curve: 1 - (1-t)^power. Linear at power 1. */
    public static double ease(double t, double power) {
        // Gives 0 at t=0 and 1 at t=1, so the tip always gets the full angle.
        return 1.0 - Math.pow(1.0 - t, power);
    }

    /** True when every point after the root stands {@code clear} from every solid box. The root (index 0) is not tested. */
    public static boolean clear(Vec3[] world, double[] radii, List<AABB> boxes, double clear, Vec3 lead) {
        for (int i = 1; i < world.length; i++) {
            // When radii is shorter than the chain, the last radius is reused for the remaining
            // points. Radii must not be empty.
            double r = radii[Math.min(i, radii.length - 1)] + clear;
            // the point itself, and the point moved ahead by the lead
            if (touches(world[i], r, boxes) || touches(world[i].add(lead), r, boxes)) return false;
        }
        return true;
    }

    private static boolean touches(Vec3 c, double r, List<AABB> boxes) {
        for (AABB box : boxes) {
            // closest-point distance: 0 when the point is inside the box, else out from the nearest face
            double dx = Math.max(Math.max(box.minX - c.x, 0.0), c.x - box.maxX);
            double dy = Math.max(Math.max(box.minY - c.y, 0.0), c.y - box.maxY);
            double dz = Math.max(Math.max(box.minZ - c.z, 0.0), c.z - box.maxZ);
            // The test is strict, so a box exactly at distance r counts as clear.
            if (dx * dx + dy * dy + dz * dz < r * r) return true;
        }
        return false;
    }

    /**
     * The least arc angle lifting {@code world} clear of {@code boxes}, found by six bisection steps
     * over {@code maxRad}. {@code maxRad} when even that does not clear; 0 when nothing blocks or
     * the chain has no axis (vertical).
     */
    public static double lift(Vec3[] world, double[] radii, List<AABB> boxes, Vec3 lead,
                              double maxRad, double clear, double power) {
        // Zero when there is nothing to bend, nothing to hit, or no contact already.
        if (world.length < 2 || boxes.isEmpty() || clear(world, radii, boxes, clear, lead)) return 0.0;
        Vec3 axis = axis(world);
        if (axis == null) return 0.0;
        // If the full angle still does not clear, the answer is capped at maxRad.
        if (!clear(arced(world, axis, maxRad, power), radii, boxes, clear, lead)) return maxRad;
        double lo = 0.0, hi = maxRad;
        // Six halvings narrow the range to maxRad/64. For maxRad 1.0 the answer is within about
        // 0.016 rad.
        for (int i = 0; i < 6; i++) {
            double mid = 0.5 * (lo + hi);
            if (clear(arced(world, axis, mid, power), radii, boxes, clear, lead)) hi = mid; else lo = mid;
        }
        // hi is always an angle that was found to clear, or maxRad.
        return hi;
    }
}
