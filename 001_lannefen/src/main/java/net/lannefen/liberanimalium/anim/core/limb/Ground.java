package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * The solver's view of the terrain: ray hits and solidity tests, with
 * derived column, edge and overhead reads.
 */
public interface Ground {
    /** Depth below a surface at which solidity is tested. */
    double PROBE_UNDER = 0.01;

    /** Resolution of the edge bisection, in blocks. */
    double EDGE_RESOLUTION = 0.0625;

    /** Where the segment first meets the ground, or {@code null} if it meets nothing. */
    Vec3 along(Vec3 from, Vec3 to);

    /** Whether the ground is solid at this point. */
    boolean inside(double x, double y, double z);

    /** The nearest surface above {@code y} in the column over {@code (x,z)}, within {@code maxRise}, else NaN. */
    double surfaceAbove(double x, double z, double y, double maxRise);

    /**
     * The height where the column over {@code (x,z)}, cast down from {@code top}
     * by {@code stop}, first meets the ground, or NaN if it meets nothing.
     */
    default double column(double x, double z, double top, double stop) {
        var hit = along(new Vec3(x, top, z), new Vec3(x, top - stop, z));
        return hit == null ? Double.NaN : hit.y;
    }

    /**
     * If the point just under {@code startY} is solid, the surface above it within
     * {@code maxRise} (NaN when {@code maxRise} is not positive); otherwise the
     * floor found by a downward cast of {@code stop}.
     */
    default double probe(double x, double z, double startY, double maxRise, double stop) {
        // Testing slightly under startY makes a point lying on a surface test the solid below it.
        double under = startY - PROBE_UNDER;
        if (inside(x, under, z)) {
            // When the start is inside the ground a downward cast would miss, so this searches
            // upward instead.
            return maxRise > 0 ? surfaceAbove(x, z, under, maxRise) : Double.NaN;
        }
        return column(x, z, startY, stop);
    }

    /** Whether the point just under {@code startY} is solid, so a downward cast from there would miss. */
    default boolean missedHigh(double x, double z, double startY) {
        return inside(x, startY - PROBE_UNDER, z);
    }

    /**
     * The fraction along {@code (x0,z0)->(x1,z1)} where the ground just under
     * {@code surfaceY} stops being solid, when the near end is solid and the far
     * end is not; NaN otherwise.
     */
    default double edge(double x0, double z0, double x1, double z1, double surfaceY) {
        double y = surfaceY - PROBE_UNDER;
        if (inside(x0, y, z0) && !inside(x1, y, z1)) {
            double length = Math.hypot(x1 - x0, z1 - z0);
            double lo = 0, hi = 1;
            // Resolution is expressed as a fraction of the segment. For a length of 1 block it is
            // 0.0625, reached after 4 halvings. Segments no longer than 0.0625 skip the loop and
            // return 0.5.
            double resolution = length > EDGE_RESOLUTION ? EDGE_RESOLUTION / length : 1;
            while (hi - lo > resolution) {
                double mid = 0.5 * (lo + hi);
                // lo always stays solid and hi always stays open.
                if (inside(x0 + mid * (x1 - x0), y, z0 + mid * (z1 - z0))) lo = mid;
                else hi = mid;
            }
            return 0.5 * (lo + hi);
        }
        return Double.NaN;
    }

    /**
     * The height of the first ground met casting up from {@code y} by {@code up},
     * or NaN if {@code up} is not positive or nothing is met.
     */
    default double overhead(double x, double z, double y, double up) {
        if (up <= 0) return Double.NaN;
        var hit = along(new Vec3(x, y, z), new Vec3(x, y + up, z));
        return hit == null ? Double.NaN : hit.y;
    }
}
