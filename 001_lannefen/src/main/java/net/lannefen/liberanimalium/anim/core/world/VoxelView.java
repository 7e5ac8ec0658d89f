package net.lannefen.liberanimalium.anim.core.world;

import java.util.Arrays;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.GameMath;

/**
 * A {@link Penetration.Solids} backed by a dense grid of unit block boxes. {@link #of}
 * indexes the boxes once; {@link #over} collects the occupied cells overlapping a region
 * and limits {@link #holds} to that range.
 */
public final class VoxelView implements Penetration.Solids {
    /** Largest number of grid cells that will be indexed. */
    private static final int MAX_CELLS = 1 << 18;

    private final int x0, y0, z0, w, h, d;
    private final Box[] cells;
    private int[] hits = new int[64];
    private int count;
    private Box seen;
    /**
     * Only seenZ1 starts at -1. Any z that passes the bounds check is at least 0, so holds()
     * returns false until the first over() sets a real range.
     */
    private int seenX0, seenX1, seenY0, seenY1, seenZ0, seenZ1 = -1;

    private VoxelView(int x0, int y0, int z0, int w, int h, int d, Box[] cells) {
        this.x0 = x0; this.y0 = y0; this.z0 = z0;
        this.w = w; this.h = h; this.d = d; this.cells = cells;
    }

    /** An indexed view of {@code held}, or {@code null} when a box is not a unit cube at
     *  integer coordinates, two boxes share a cell, or the grid would exceed
     *  {@link #MAX_CELLS}. */
    public static VoxelView of(List<Box> held) {
        if (held.isEmpty()) return new VoxelView(0, 0, 0, 0, 0, 0, new Box[0]);
        // Start at the opposite extremes so the first box sets all six bounds.
        int ax = Integer.MAX_VALUE, ay = ax, az = ax, bx = Integer.MIN_VALUE, by = bx, bz = bx;
        for (Box b : held) {
            int x = (int) b.minX, y = (int) b.minY, z = (int) b.minZ;
            if (b.minX != x || b.minY != y || b.minZ != z
                    || b.maxX != x + 1 || b.maxY != y + 1 || b.maxZ != z + 1) return null;
            ax = Math.min(ax, x); ay = Math.min(ay, y); az = Math.min(az, z);
            bx = Math.max(bx, x); by = Math.max(by, y); bz = Math.max(bz, z);
        }
        int w = bx - ax + 1, h = by - ay + 1, d = bz - az + 1;
        // Multiply as long so a wide spread cannot overflow int before the MAX_CELLS test.
        long cells = (long) w * h * d;
        if (cells > MAX_CELLS) return null;
        Box[] grid = new Box[(int) cells];
        for (Box b : held) {
            // The layout is z-major, then y, then x. With w=3 and h=2, cell (1,1,1) is at 1*6 +
            // 1*3 + 1 = 10.
            int c = ((int) b.minZ - az) * h * w + ((int) b.minY - ay) * w + ((int) b.minX - ax);
            if (grid[c] != null) return null; // two boxes in one cell
            grid[c] = b;
        }
        return new VoxelView(ax, ay, az, w, h, d, grid);
    }

    /** Collect the occupied cells overlapping {@code seen} and remember that cell range. */
    public VoxelView over(Box seen) {
        this.seen = seen;
        count = 0;
        // Empty the remembered range before the w == 0 return, so an empty grid never holds a
        // point.
        seenX0 = 0; seenX1 = -1;
        if (w == 0) return this;
        int ax = Math.max(0, GameMath.floor(seen.minX) - x0);
        // The last cell counted is the one whose interior the region reaches. With maxX 5.0 it is
        // cell 4; with maxX 5.2 it is cell 5 (both before subtracting x0).
        int bx = Math.min(w - 1, GameMath.ceil(seen.maxX) - 1 - x0);
        int ay = Math.max(0, GameMath.floor(seen.minY) - y0);
        int by = Math.min(h - 1, GameMath.ceil(seen.maxY) - 1 - y0);
        int az = Math.max(0, GameMath.floor(seen.minZ) - z0);
        int bz = Math.min(d - 1, GameMath.ceil(seen.maxZ) - 1 - z0);
        seenX0 = ax; seenX1 = bx; seenY0 = ay; seenY1 = by; seenZ0 = az; seenZ1 = bz;
        for (int z = az; z <= bz; z++) {
            for (int y = ay; y <= by; y++) {
                int row = (z * h + y) * w;
                for (int x = ax; x <= bx; x++) {
                    Box b = cells[row + x];
                    if (b == null) continue;
                    // hits is kept across calls and doubles when full, so it only grows.
                    if (count == hits.length) hits = Arrays.copyOf(hits, count * 2);
                    hits[count++] = row + x;
                }
            }
        }
        return this;
    }

    @Override public int count() { return count; }

    @Override public Box box(int k) { return cells[hits[k]]; }

    @Override public boolean holds(Box b, double wx, double wy, double wz) {
        // A point on a cell boundary belongs to no single cell.
        int vx = GameMath.floor(wx), vy = GameMath.floor(wy), vz = GameMath.floor(wz);
        if (wx == vx || wy == vy || wz == vz) return false;
        int x = vx - x0, y = vy - y0, z = vz - z0;
        if (x < 0 || y < 0 || z < 0 || x >= w || y >= h || z >= d) return false;
        // Only cells inside the range of the last over() count.
        if (x < seenX0 || x > seenX1 || y < seenY0 || y > seenY1 || z < seenZ0 || z > seenZ1)
            return false;
        Box other = cells[(z * h + y) * w + x];
        // The cell that holds b itself is not counted as held.
        return other != null && other != b;
    }
}
