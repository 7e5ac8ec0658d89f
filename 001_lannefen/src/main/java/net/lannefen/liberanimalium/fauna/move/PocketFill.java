package net.lannefen.liberanimalium.fauna.move;

import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.nav.pathfinding.FaunaNeighborSource;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Flood-fill of a pocket: every cell the animal's active move modes can reach from its start node.
 *
 * The fill runs in budgeted steps. It is FREE once its extent grows past twice the pocket's reach or the
 * source reaches its horizon, and TRAPPED when it runs out of cells first, in which case the reached
 * cells are packed.
 */
final class PocketFill {
    final AnimalHandle handle;
    final Pocket pocket;
    final double range;
    final Vec3 at;
    private final NavSolver.NeighborSource source;
    private final Map<MoveMode, Float> costs;
    private final PriorityQueue<NavNode> open;
    //one shared set for all fills, cleared on start and on release
    private static final Set<NavNode> SEEN = new HashSet<>();
    private final Set<NavNode> seen = SEEN;
    private int expanded;

    //packed once TRAPPED, followed by the bounds of the fill in progress
    @Nullable
    private Cells cells;
    private int minX, maxX, minY, maxY, minZ, maxZ;

    private PocketFill(final AnimalHandle handle, final Pocket pocket, final double range,
                       final NavSolver.NeighborSource source, final NavNode start) {
        this.handle = handle;
        this.pocket = pocket;
        this.range = range;
        this.at = handle.bodyPosition();
        this.source = source;
        this.costs = handle.effectiveModeCost();
        //pop the cell farthest from the start first
        this.open = new PriorityQueue<>(Comparator.comparingDouble(n -> -NavSolver.dist(n, start)));
        this.seen.clear();
        this.seen.add(start);
        this.open.add(start);
        this.minX = this.maxX = start.x();
        this.minY = this.maxY = start.y();
        this.minZ = this.maxZ = start.z();
    }

    /** Open a fill, or {@code null} when the pocket has no reach, the animal is on a deck, gripped or
     *  carrying, or no source or start node is available. */
    @Nullable
    static PocketFill begin(final AnimalHandle handle, final Pocket pocket) {
        final double r = pocket.reach();
        // A pocket with no reach (zero or negative) never fills.
        if (r <= 0.0 || handle.onDeck() || handle.gripped() || Halter.of(handle).carrying()) {
            return null;
        }
        //source radius: the pocket's reach plus a margin
        final NavSolver.NeighborSource source = handle.pocketSource((int) Math.ceil(r) + 24);
        if (source == null) {
            return null;
        }
        final NavNode start = source.start();
        if (start == null) {
            // The source was obtained, so it must be handed back before giving up.
            release(source);
            return null;
        }
        return new PocketFill(handle, pocket, r, source, start);
    }

    /** The outcome of a step. */
    enum Verdict {
        /** The budget ran out with frontier left: carry on next tick, nothing is known yet. */
        MORE,
        /** The fill outgrew the pocket's range or reached the source's horizon: the pocket is not closed. */
        FREE,
        /** The frontier ran dry: the pocket is closed. */
        TRAPPED
    }

    /** Spend up to {@code budget} expansions on a tick. */
    Verdict step(final int budget) {
        int spent = 0;
        while (!open.isEmpty()) {
            //budget checked between nodes only: a node's neighbours are offered whole
            if (spent++ >= budget) {
                return Verdict.MORE;
            }
            final NavNode node = open.poll();
            expanded++;
            for (final NavSolver.Neighbor nb : source.sameModeNeighbors(node)) {
                // FREE returns mid-node with the frontier and seen set still full. The caller must
                // release().
                if (offer(nb.to())) {
                    return Verdict.FREE;
                }
            }
            for (final ModeTransition transition : NavSolver.transitionsFrom(node.mode())) {
                if (!active(transition.destination())) {
                    continue;
                }
                for (final NavNode target : source.transitionTargets(node, transition)) {
                    if (offer(target)) {
                        return Verdict.FREE;
                    }
                }
            }
            //reaching the source's horizon counts as getting out
            if (source.reachedHorizon()) {
                return Verdict.FREE;
            }
        }
        //no exit found: pack the reached cells
        cells = pack();
        return Verdict.TRAPPED;
    }

    int expanded() {
        return expanded;
    }

    /** The closed pocket as cells - present once TRAPPED. */
    @Nullable
    Cells cells() {
        return cells;
    }

    /** Clear the shared search state and return the pooled source. */
    void release() {
        // Clearing the shared set does not touch packed cells, which hold their own BitSet.
        seen.clear();
        open.clear();
        release(source);
    }

    private boolean offer(final NavNode to) {
        // Cells in inactive modes are never marked seen, never widen the bounds and never get
        // packed.
        if (!active(to.mode()) || !seen.add(to)) {
            return false;
        }
        minX = Math.min(minX, to.x());
        maxX = Math.max(maxX, to.x());
        minY = Math.min(minY, to.y());
        maxY = Math.max(maxY, to.y());
        minZ = Math.min(minZ, to.z());
        maxZ = Math.max(maxZ, to.z());
        //an extent wider than twice the range means the fill is not in a closed pocket
        if (Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) > 2.0 * range) {
            return true;
        }
        open.add(to);
        return false;
    }

    private boolean active(final MoveMode mode) {
        final Float c = costs.get(mode);
        // A mode with no cost, or an infinite or NaN cost, is not active.
        return c != null && Float.isFinite(c);
    }

    /** Pack the reached cells into a bit set over their bounding box. */
    private Cells pack() {
        int mnX = Integer.MAX_VALUE, mnY = mnX, mnZ = mnX, mxX = Integer.MIN_VALUE, mxY = mxX, mxZ = mxX;
        for (final NavNode n : seen) {
            mnX = Math.min(mnX, n.x()); mnY = Math.min(mnY, n.y()); mnZ = Math.min(mnZ, n.z());
            mxX = Math.max(mxX, n.x()); mxY = Math.max(mxY, n.y()); mxZ = Math.max(mxZ, n.z());
        }
        final int wx = mxX - mnX + 1;
        final int wy = mxY - mnY + 1;
        final int wz = mxZ - mnZ + 1;
        // Index order: x fastest, then z, then y. With wx=3 and wz=2, the relative cell (1,1,0)
        // sets bit (1*2+0)*3+1 = 7.
        final BitSet bits = new BitSet(wx * wy * wz);
        for (final NavNode n : seen) {
            bits.set(((n.y() - mnY) * wz + (n.z() - mnZ)) * wx + (n.x() - mnX));
        }
        return new Cells(new BlockPos(mnX, mnY, mnZ), wx, wy, wz, bits, bits.cardinality());
    }

    private static void release(final NavSolver.NeighborSource source) {
        // Only a FaunaNeighborSource is returned; any other source is left as is.
        if (source instanceof FaunaNeighborSource fauna) {
            fauna.done();
        }
    }

    /** The closed pocket: {@code x} fastest, then {@code z}, {@code y} slowest. */
    record Cells(BlockPos min, int sizeX, int sizeY, int sizeZ, BitSet bits, int count) {
    }
}
