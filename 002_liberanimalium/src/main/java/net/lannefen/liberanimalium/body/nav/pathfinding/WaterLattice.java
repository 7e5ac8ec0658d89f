package net.lannefen.liberanimalium.body.nav.pathfinding;

import java.util.List;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.move.NavNode;
import net.lannefen.liberanimalium.fauna.move.NavSolver;

/// The lattice for swimming: nodes are spaced by a step derived from the body
/// width, and an edge exists only if the body fits swimming at every cell
/// sampled along the straight segment between its ends.
public final class WaterLattice {

    private final BodyFit fit;
    private final int step;

    public WaterLattice(final BodyFit fit, final float bodyWidth) {
        this.fit = fit;
        // Node spacing reuses the air lattice step for the same body width.
        this.step = MoveTuning.airLatticeStep(bodyWidth);
    }

    public int step() {
        return step;
    }

    public List<NavSolver.Neighbor> neighbors(final NavNode node) {
        // The two trailing probes answer 0 and false for every cell.
        return Lattice.neighbors(node, step, MoveMode.WATER,
                this::segmentClear, (x, y, z) -> 0.0F, (x, y, z) -> false);
    }

    /// The body fits every sampled cell of the straight segment, including
    /// both ends.
    public boolean segmentClear(final NavNode a, final NavNode b) {
        return segmentClear(a.x(), a.y(), a.z(), b.x(), b.y(), b.z());
    }

    public boolean segmentClear(final int ax, final int ay, final int az,
            final int bx, final int by, final int bz) {
        // The start cell is checked here because the sampling loop begins at s = 1.
        if (!this.fit.fitsSwimming(ax, ay, az))
            return false;
        final var dx = bx - ax;
        final var dy = by - ay;
        final var dz = bz - az;
        // One sample per block along the longest axis. For example, (0,0,0) to (4,1,2) samples t =
        // 0.25, 0.5, 0.75 and 1, and the last sample is b. When a equals b, only a is checked.
        final int samples = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        for (var s = 1; s <= samples; ++s) {
            final var t = s / (double) samples;
            final int x = (int) Math.round(ax + dx * t);
            final int y = (int) Math.round(ay + dy * t);
            final int z = (int) Math.round(az + dz * t);
            if (!this.fit.fitsSwimming(x, y, z))
                return false;
        }
        return true;
    }

    public boolean swims(final int x, final int y, final int z) {
        return this.fit.fitsSwimming(x, y, z);
    }
}
