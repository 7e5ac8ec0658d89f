package net.lannefen.liberanimalium.anim.rig;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * A dense grid over a list of unit-cube boxes, answering which box holds a point
 * without scanning the list.
 */
public final class VoxelView implements Penetration.Solids {
    private final int x0, y0, z0, w, h, d;
    /**
     * Indexed (z·h + y)·w + x relative to (x0, y0, z0); null means no box.
     */
    private final AABB[] cells;
    // Cell indices of the occupied cells found by the last over() call.
    private int[] hits = new int[64];
    private int count;
    // The box passed to the last over() call.
    private AABB seen;
    // Grid cell bounds covered by the last over() call, inclusive; empty until then.
    private int seenX0, seenX1, seenY0, seenY1, seenZ0, seenZ1 = -1;

    private VoxelView(int x0, int y0, int z0, int w, int h, int d, AABB[] cells) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.w = w;
        this.h = h;
        this.d = d;
        this.cells = cells;
    }

    /** A view over [held], or null when a box is not a unit cube on integer
     *  coordinates, two boxes share a cell, or the bounding grid exceeds 262144 cells. */
    public static VoxelView of(List<AABB> held) {
        // An empty view has w = 0, so over() finds nothing and holds() always answers false.
        if (held.isEmpty()) return new VoxelView(0, 0, 0, 0, 0, 0, new AABB[0]);
        int ax = Integer.MAX_VALUE, ay = ax, az = ax;
        int bx = Integer.MIN_VALUE, by = bx, bz = bx;
        for (AABB box : held) {
            int x = (int) box.minX, y = (int) box.minY, z = (int) box.minZ;
            // Truncation plus this exact comparison rejects any box without integer corners,
            // negative fractional ones included.
            if (box.minX != x || box.minY != y || box.minZ != z
                    || box.maxX != x + 1 || box.maxY != y + 1 || box.maxZ != z + 1) return null;
            ax = Math.min(ax, x); ay = Math.min(ay, y); az = Math.min(az, z);
            bx = Math.max(bx, x); by = Math.max(by, y); bz = Math.max(bz, z);
        }
        int w = bx - ax + 1;
        int h = by - ay + 1;
        int d = bz - az + 1;
        // Computed as a long so large extents cannot overflow int before the size check.
        long size = (long) w * h * d;
        // 1 << 18 is 262144 cells.
        if (size > 1 << 18) return null;
        AABB[] cells = new AABB[(int) size];
        for (AABB box : held) {
            int cell = (((int) box.minZ - az) * h + ((int) box.minY - ay)) * w + ((int) box.minX - ax);
            // A second box in the same cell rejects the whole list.
            if (cells[cell] != null) return null;
            cells[cell] = box;
        }
        return new VoxelView(ax, ay, az, w, h, d, cells);
    }

    /** Collects the occupied cells overlapping [seen]; later queries answer only
     *  within those cells. */
    public VoxelView over(AABB seen) {
        this.seen = seen;
        count = 0;
        // Reset before the w == 0 return, so no range from an earlier call survives.
        seenX0 = 0; seenX1 = -1;
        if (w == 0) return this;
        int ax = Math.max(0, Mth.floor(seen.minX) - x0);
        // ceil(max) − 1 is the last cell the box enters: maxX 5.0 ends at cell 4, and maxX 5.2 at
        // cell 5.
        int bx = Math.min(w - 1, Mth.ceil(seen.maxX) - 1 - x0);
        int ay = Math.max(0, Mth.floor(seen.minY) - y0);
        int by = Math.min(h - 1, Mth.ceil(seen.maxY) - 1 - y0);
        int az = Math.max(0, Mth.floor(seen.minZ) - z0);
        int bz = Math.min(d - 1, Mth.ceil(seen.maxZ) - 1 - z0);
        seenX0 = ax; seenX1 = bx; seenY0 = ay; seenY1 = by; seenZ0 = az; seenZ1 = bz;
        for (int z = az; z <= bz; z++) {
            for (int y = ay; y <= by; y++) {
                int row = (z * h + y) * w;
                for (int x = ax; x <= bx; x++) {
                    AABB box = cells[row + x];
                    if (box == null) continue;
                    // Doubles the buffer; hits keeps its grown size across calls.
                    if (count == hits.length) hits = Arrays.copyOf(hits, count * 2);
                    hits[count++] = row + x;
                }
            }
        }
        return this;
    }

    @Override
    public int count() {
        return count;
    }

    /**
     * Valid for k < count(), and reflects only the last over() call.
     */
    @Override
    public AABB box(int k) {
        return cells[hits[k]];
    }

    @Override
    public boolean holds(AABB box, double qx, double qy, double qz) {
        int vx = Mth.floor(qx), vy = Mth.floor(qy), vz = Mth.floor(qz);
        // A point on a cell face belongs to no single cell.
        if (qx == vx || qy == vy || qz == vz) return false;
        int cx = vx - x0, cy = vy - y0, cz = vz - z0;
        if (cx < 0 || cy < 0 || cz < 0 || cx >= w || cy >= h || cz >= d) return false;
        // Cells outside the last over() range are not answered.
        if (cx < seenX0 || cx > seenX1 || cy < seenY0 || cy > seenY1 || cz < seenZ0 || cz > seenZ1) return false;
        AABB other = cells[(cz * h + cy) * w + cx];
        // A box never counts as holding itself.
        return other != null && other != box;
    }
}
