package net.lannefen.liberanimalium.anim.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.limb.Ground;
import net.lannefen.liberanimalium.anim.core.math.Vec3;

/** A small test arena: an optional ground plane at y = 0 and a few boxes of
    collision solid. */
final class TestWorld implements Ground {

    /**
     * Bounds are inclusive on every face. set() always stores the low corner first, so x0 <= x1,
     * y0 <= y1 and z0 <= z1 hold for every stored box.
     */
    record Box(double x0, double y0, double z0, double x1, double y1, double z1) {
        boolean contains(final double x, final double y, final double z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }
    }

    private final List<Box> boxes = new ArrayList<>();
    private boolean floor = true;

    /**
     * Replaces the whole arena: old boxes are dropped, and the floor goes back on unless "floor"
     * is given as false.
     */
    void set(final JsonObject world) {
        boxes.clear();
        floor = !world.has("floor") || world.get("floor").getAsBoolean();
        if (world.has("boxes")) {
            for (final JsonElement e : world.getAsJsonArray("boxes")) {
                final JsonArray a = e.getAsJsonArray();
                final double x0 = a.get(0).getAsDouble();
                final double y0 = a.get(1).getAsDouble();
                final double z0 = a.get(2).getAsDouble();
                final double x1 = a.get(3).getAsDouble();
                final double y1 = a.get(4).getAsDouble();
                final double z1 = a.get(5).getAsDouble();
                // Corners may come in either order and are sorted per axis. For example, [1, 0, 1,
                // 0, 2, 0] is stored as (0, 0, 0)-(1, 2, 1), which contains() relies on.
                boxes.add(new Box(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                        Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1)));
            }
        }
    }

    @Override public boolean inside(final double x, final double y, final double z) {
        // The floor is solid strictly below y = 0, so a point at exactly y = 0 is open. Box faces
        // count as solid.
        if (floor && y < 0) return true;
        for (final Box b : boxes) if (b.contains(x, y, z)) return true;
        return false;
    }

    /**
     * The first solid point on the segment from `from` to `to`, or null when it hits nothing.
     */
    @Override public Vec3 along(final Vec3 from, final Vec3 to) {
        double best = Double.POSITIVE_INFINITY;
        final double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        // Floor crossing at t = -from.y / dy. For example, from.y = 2 and to.y = -2 give dy = -4
        // and t = 0.5, a hit at y = 0. Only a descending segment can cross the floor from above,
        // so a level or rising one is skipped, and t >= 0 holds for a start at or above 0.
        if (floor && dy < 0) {
            final double t = -from.y / dy;
            if (t >= 0 && t <= 1) best = t;
        }
        for (final Box b : boxes) {
            final double t = slab(from, dx, dy, dz, b);
            if (t < best) best = t;
        }
        // A start inside solid hits at once.
        if (inside(from.x, from.y, from.z)) best = 0.0;
        return Double.isInfinite(best)
                ? null : new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best);
    }

    /** Ray against one box, slab method. Entry time of the ray, 0 when it
        starts inside, inf when it misses. */
    private static double slab(final Vec3 from, final double dx, final double dy,
                               final double dz, final Box b) {
        // Clamping to [0, 1] keeps hits behind `from` or past `to` out.
        double lo = 0, hi = 1;
        final double[] o = { from.x, from.y, from.z };
        final double[] d = { dx, dy, dz };
        final double[] min = { b.x0, b.y0, b.z0 };
        final double[] max = { b.x1, b.y1, b.z1 };
        for (int k = 0; k < 3; k++) {
            // On a near-parallel axis there is no division. The ray either stays within this slab
            // the whole way or never enters it.
            if (Math.abs(d[k]) < 1e-12) {
                if (o[k] < min[k] || o[k] > max[k]) return Double.POSITIVE_INFINITY;
            } else {
                double t0 = (min[k] - o[k]) / d[k], t1 = (max[k] - o[k]) / d[k];
                // With a negative direction the max face is met first, so the times are swapped.
                if (t0 > t1) { final double s = t0; t0 = t1; t1 = s; }
                lo = Math.max(lo, t0);
                hi = Math.min(hi, t1);
                if (lo > hi) return Double.POSITIVE_INFINITY;
            }
        }
        // lo stays 0 when the start already lies inside the box.
        return lo;
    }

    /**
     * Lifts the point until it is out of solid. It returns NaN once the climb passes upMax above
     * fromY, and allows at most 64 lifts.
     */
    @Override public double surfaceAbove(final double x, final double z, final double fromY,
                                         final double upMax) {
        double y = fromY;
        for (int guard = 0; guard < 64; guard++) {
            // Climb out of solid: to the top of every box holding the point,
            // or a hair above it when nothing lifts it.
            if (!inside(x, y, z)) return y;
            double top = (floor && y < 0) ? 0.0 : y;
            for (final Box b : boxes) if (b.contains(x, y, z)) top = Math.max(top, b.y1);
            // Because box tops are inclusive, a point exactly on a top face is still inside and
            // gets top == y. The 1e-3 nudge moves it off so the loop cannot stall.
            if (top <= y) top = y + 1e-3;
            y = top;
            if (y - fromY > upMax) return Double.NaN;
        }
        return y;
    }

    /** The top of the ground under a column; with no hit, the floor at 0, or
        fromY when there is no floor. */
    double floorUnder(final double x, final double z, final double fromY) {
        final double h = column(x, z, fromY + 1.0, fromY + 64.0);
        return Double.isNaN(h) ? (floor ? 0.0 : fromY) : h;
    }
}
