package net.lannefen.liberanimalium.body.nav.pathfinding;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.List;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.move.NavNode;
import net.lannefen.liberanimalium.fauna.move.NavSolver;
import net.minecraft.core.BlockPos;

/**
 * Grid expansion for a flier on its {@link MoveMode#AIR air} lattice: moves of
 * {@link #step()} blocks, rejected when the straight segment crosses a cell the
 * body does not fit, with an extra cost for nodes that are {@link #low low};
 * the neighbour enumeration itself is the shared {@link Lattice}.
 */
public final class AirLattice {

    private final BodyFit fit;
    private final int step;
    private final int band;

    /** Cached {@link #low} verdicts. */
    private static final byte UNKNOWN = 0;
    private static final byte HIGH = 1;
    private static final byte LOW = 2;
    /**
     * Never cleared, so it grows with every distinct node probed for the life of this instance.
     */
    private final Long2ByteOpenHashMap lowCache = new Long2ByteOpenHashMap();

    public AirLattice(BodyFit fit, float bodyWidth) {
        this.fit = fit;
        this.step = stepFor(bodyWidth);
        // Depth below a node that must be clear for the node not to count as low.
        this.band = net.lannefen.liberanimalium.fauna.move.MoveTuning.skyClearance(bodyWidth);
        // A cache miss returns 0, the UNKNOWN marker.
        this.lowCache.defaultReturnValue(UNKNOWN);
    }

    /** The lattice step for a body of {@code bodyWidth}. */
    public static int stepFor(float bodyWidth) {
        return net.lannefen.liberanimalium.fauna.move.MoveTuning.airLatticeStep(bodyWidth);
    }

    /** The lattice step length. */
    public int step() {
        return step;
    }

    /** The low-lying band in blocks. */
    public int band() {
        return band;
    }

    public List<NavSolver.Neighbor> neighbors(NavNode node) {
        return Lattice.neighbors(node, step, MoveMode.AIR, this::segmentClear, this::skyMalus, this::low);
    }

    /** Extra cost for a {@link #low low} node: a quarter of the step. */
    private float skyMalus(int x, int y, int z) {
        // For example, a step of 4 adds 1.0 to a low node.
        return low(x, y, z) ? 0.25f * step : 0f;
    }

    /**
     * Whether something solid or fluid lies within {@link #band()} blocks below
     * this node, across the body's footprint. Memoised.
     */
    public boolean low(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        byte cached = lowCache.get(key);
        if (cached != UNKNOWN) return cached == LOW;
        // A band of 0 makes clearBelow check nothing and return true, so no node counts as low.
        boolean low = !fit.clearBelow(x, y, z, band);
        lowCache.put(key, low ? LOW : HIGH);
        return low;
    }

    /**
     * Whether any horizontal neighbour one step away at the same height is
     * clear and not {@link #low low}.
     */
    public boolean besideDrop(int x, int y, int z) {
        // Visits the eight neighbours on the step grid and skips the centre.
        for (int dx = -step; dx <= step; dx += step)
            for (int dz = -step; dz <= step; dz += step) {
                if (dx == 0 && dz == 0) continue;
                if (clear(x + dx, y, z + dz) && !low(x + dx, y, z + dz)) return true;
            }
        return false;
    }

    /** Whether the body fits at every block sampled along the straight segment between two nodes. */
    public boolean segmentClear(NavNode a, NavNode b) {
        return segmentClear(a.x(), a.y(), a.z(), b.x(), b.y(), b.z());
    }

    /** The segment check judged from coordinates; the start cell itself is not sampled. */
    public boolean segmentClear(int ax, int ay, int az, int bx, int by, int bz) {
        // One sample per block along the longest axis. From (0,0,0) to (4,2,0) gives 4 samples,
        // and t = 0.5 lands on (2,1,0).
        int samples = Math.max(Math.abs(bx - ax), Math.max(Math.abs(by - ay), Math.abs(bz - az)));
        // Starting at 1 skips the start cell. When a equals b there are zero samples, so the loop
        // never divides and the check passes.
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            int x = (int) Math.round(ax + (bx - ax) * t);
            int y = (int) Math.round(ay + (by - ay) * t);
            int z = (int) Math.round(az + (bz - az) * t);
            if (!clear(x, y, z)) return false;
        }
        return true;
    }

    public boolean clear(int x, int y, int z) {
        // Fluid counts as blocked, so a flier never routes through water or lava.
        return fit.fitsDry(x, y, z);
    }
}
