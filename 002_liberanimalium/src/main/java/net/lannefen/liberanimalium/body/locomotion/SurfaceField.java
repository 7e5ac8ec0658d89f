package net.lannefen.liberanimalium.body.locomotion;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Reads the solids around a box: the averaged direction away from them, and the gap to the
 * nearest one.
 */
public final class SurfaceField {

    private SurfaceField() {}

    /**
     * What the surroundings hold, seen from the box.
     *
     * @param normal unit direction pointing away from the nearby solids; ZERO when none is in
     *               reach or the directions cancel out.
     * @param gap    distance to the nearest solid in reach; {@link Double#POSITIVE_INFINITY}
     *               when none is.
     */
    public record Reading(Vec3 normal, double gap) {
        /** Is any solid within reach? */
        public boolean held() {
            return gap < Double.POSITIVE_INFINITY;
        }

        /** Does the reading have a direction? */
        public boolean directed() {
            return normal.lengthSqr() > 0.0;
        }
    }

    /** Nothing in reach. */
    public static final Reading NONE = new Reading(Vec3.ZERO, Double.POSITIVE_INFINITY);

    /** Below this length a vector is treated as having no direction. */
    private static final double NO_DIRECTION = 1.0e-6;

    /**
     * Read the surroundings of {@code box} from {@code solids} closer than {@code reach}.
     */
    public static Reading read(AABB box, Iterable<AABB> solids, double reach) {
        // Directions are measured from the box centre.
        double cx = (box.minX + box.maxX) * 0.5;
        double cy = (box.minY + box.maxY) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        double nx = 0, ny = 0, nz = 0;
        double nearest = Double.POSITIVE_INFINITY;

        for (AABB solid : solids) {
            double gap = gap(box, solid);
            // Solids at or beyond reach are ignored, which matches their weight reaching zero at
            // the reach.
            if (gap >= reach) continue;

            // From the solid's closest point to the box centre.
            double ox = cx - Math.max(solid.minX, Math.min(solid.maxX, cx));
            double oy = cy - Math.max(solid.minY, Math.min(solid.maxY, cy));
            double oz = cz - Math.max(solid.minZ, Math.min(solid.maxZ, cz));
            double length = Math.sqrt(ox * ox + oy * oy + oz * oz);
            // A solid containing the box centre has no offset. It is skipped and does not count
            // toward nearest either.
            if (length < NO_DIRECTION) continue;

            // Closer solids weigh more, by the square of their closeness.
            double weight = 1.0 - gap / reach;
            weight *= weight;
            nx += ox / length * weight;
            ny += oy / length * weight;
            nz += oz / length * weight;
            nearest = Math.min(nearest, gap);
        }

        // No solid counted, so the reading is neither held nor directed.
        if (nearest == Double.POSITIVE_INFINITY) return NONE;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Opposing solids can cancel out: the reading is then held but not directed.
        if (length < NO_DIRECTION) return new Reading(Vec3.ZERO, nearest);
        return new Reading(new Vec3(nx / length, ny / length, nz / length), nearest);
    }

    /**
     * The euclidean separation between two boxes, zero when they touch or overlap.
     */
    static double gap(AABB a, AABB b) {
        // Per-axis separation is zero on axes where the boxes overlap. For example dx 3, dy 4, dz
        // 0 gives 5.
        double dx = Math.max(0.0, Math.max(b.minX - a.maxX, a.minX - b.maxX));
        double dy = Math.max(0.0, Math.max(b.minY - a.maxY, a.minY - b.maxY));
        double dz = Math.max(0.0, Math.max(b.minZ - a.maxZ, a.minZ - b.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
