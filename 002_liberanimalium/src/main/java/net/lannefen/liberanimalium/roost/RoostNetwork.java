package net.lannefen.liberanimalium.roost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Merging and splitting of roost networks as roost blocks are placed and removed.
 */
public final class RoostNetwork {

    /**
     * The tie rule: lowest x, then lowest z. Chunks finish loading in arbitrary order, but the
     * controller of a given roost is the same whoever computes it.
     */
    static final java.util.Comparator<BlockPos> CONTROLLER_ORDER =
            java.util.Comparator.<BlockPos>comparingInt(BlockPos::getX)
                    .thenComparingInt(BlockPos::getZ);

    private RoostNetwork() {}

    @Nullable
    private static RoostBlockEntity at(ServerLevel level, BlockPos pos) {
        // An unloaded position yields null without looking up a block entity, so none of the
        // callers below acts on unloaded blocks.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RoostBlockEntity roost ? roost : null;
    }

    /**
     * A roost block was placed. Merges every roost it touches horizontally into one, unless the
     * merged roost would have more than {@code maxBlocks} blocks; the largest touched roost's
     * state carries over.
     */
    public static void placed(ServerLevel level, BlockPos pos, Block block, int maxBlocks) {
        RoostBlockEntity self = at(level, pos);
        if (self == null) return;

        // Each touching roost is listed once, even when several of its blocks touch the new block.
        List<RoostBlockEntity> roots = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(d);
            if (!level.getBlockState(next).is(block)) continue;
            RoostBlockEntity neighbour = at(level, next);
            if (neighbour == null) continue;
            RoostBlockEntity root = neighbour.root();
            if (!roots.contains(root)) roots.add(root);
        }
        // Touching no roost, the new block stays a roost of its own.
        if (roots.isEmpty()) return;

        // The new block counts once and each roost once. With MAX_BLOCKS 9, roosts of 4 and 4 give
        // 9 and merge; 5 and 4 give 10, and nothing merges.
        int total = 1;
        for (RoostBlockEntity root : roots) total += root.blockCount();
        if (total > maxBlocks) return;

        Set<BlockPos> all = new LinkedHashSet<>();
        all.add(pos);
        for (RoostBlockEntity root : roots) all.addAll(root.blocks());

        BlockPos controller = all.stream().min(CONTROLLER_ORDER).orElse(pos);
        // On equal sizes, the first roost found in direction order is the heir.
        RoostBlockEntity heir = roots.stream().max(java.util.Comparator.comparingInt(RoostBlockEntity::blockCount)).orElseThrow();
        RoostBlockEntity next = at(level, controller);
        // Nothing has been changed yet, so returning here leaves every roost as it was.
        if (next == null) return;
        // A non-heir roost taking the controller role hands its occupants to the heir before its
        // own state is replaced by the heir's.
        if (next != heir && roots.contains(next)) {
            heir.absorbOccupants(next);
        }
        // Saved before any rewiring, because the heir itself may be turned into a member below.
        CompoundTag state = heir.saveState();

        for (BlockPos p : all) {
            RoostBlockEntity e = at(level, p);
            if (e != null && !p.equals(controller)) e.becomeMemberOf(controller);
        }
        next.becomeController(all);
        // When the controller is already the heir, its state is already in place.
        if (next != heir) next.loadState(state);
        // The other roosts bring their occupants along; trimToSlots then applies to the merged
        // total.
        for (RoostBlockEntity root : roots) if (root != heir && root != next) next.absorbOccupants(root);
        next.trimToSlots();
        repoint(level, next);
        next.blockChanged(level, pos, true);
    }

    /** Points every loaded occupant at the roost's controller block. */
    private static void repoint(ServerLevel level, RoostBlockEntity root) {
        // Only occupants loaded in this level are repointed.
        for (java.util.UUID id : root.occupants()) {
            if (level.getEntity(id) instanceof net.lannefen.liberanimalium.chassis.FaunaBase creature) {
                creature.setRoostPosition(root.getBlockPos());
            }
        }
    }

    /**
     * A roost block is being removed. Splits what remains of its roost into connected pieces.
     * The piece holding the old controller, or else the largest, keeps the roost's state; every
     * other piece starts fresh.
     */
    public static void removing(ServerLevel level, BlockPos pos) {
        RoostBlockEntity self = at(level, pos);
        if (self == null) return;

        RoostBlockEntity root = self.root();
        // A copy, so the roost's own block set is never changed here.
        Set<BlockPos> remaining = new LinkedHashSet<>(root.blocks());
        remaining.remove(pos);
        // The last block of a roost is going, so nothing is left to split.
        if (remaining.isEmpty()) return;

        // Saved before the pieces are rewired, since the old controller may become a member of
        // another piece.
        CompoundTag state = root.saveState();
        List<Set<BlockPos>> pieces = pieces(remaining);

        Set<BlockPos> heirPiece = null;
        for (Set<BlockPos> piece : pieces) {
            // Only a surviving old controller marks the heir piece.
            if (!root.getBlockPos().equals(pos) && piece.contains(root.getBlockPos())) heirPiece = piece;
        }
        if (heirPiece == null) {
            // The controller itself is gone: the largest piece inherits, ties going to the
            // piece with the lowest controller position.
            for (Set<BlockPos> piece : pieces) {
                // A piece is skipped when smaller, or when equal in size and its lowest block is
                // not strictly lower. Two pieces of 3 with lowest blocks at x 0 and x 2: the x 0
                // piece inherits.
                if (heirPiece != null && (piece.size() < heirPiece.size()
                        || (piece.size() == heirPiece.size() && CONTROLLER_ORDER.compare(
                                piece.stream().min(CONTROLLER_ORDER).orElseThrow(),
                                heirPiece.stream().min(CONTROLLER_ORDER).orElseThrow()) >= 0))) continue;
                heirPiece = piece;
            }
        }

        for (Set<BlockPos> piece : pieces) {
            BlockPos controller = piece.stream().min(CONTROLLER_ORDER).orElseThrow();
            RoostBlockEntity next = at(level, controller);
            // A piece whose controller block is unloaded is left as it was, even the heir piece.
            if (next == null) continue;
            for (BlockPos p : piece) {
                RoostBlockEntity e = at(level, p);
                if (e != null && !p.equals(controller)) e.becomeMemberOf(controller);
            }
            next.becomeController(piece);
            if (piece == heirPiece) {
                // If the old controller keeps its role, its state is already in place.
                if (next != root) next.loadState(state);
                next.trimToSlots();
                repoint(level, next);
                next.blockChanged(level, pos, false);
            } else {
                // Pieces that do not inherit are neither trimmed nor repointed.
                next.loadState(fresh(state));
            }
        }
    }

    /** An empty state that keeps only who placed the roost. */
    private static CompoundTag fresh(CompoundTag state) {
        CompoundTag out = new CompoundTag();
        // Only PlacedBy carries over; every other key is dropped.
        if (state.hasUUID("PlacedBy")) out.putUUID("PlacedBy", state.getUUID("PlacedBy"));
        return out;
    }

    /**
     * The connected components of a block set, joined through horizontal neighbours only; a
     * diagonal touch is no connection.
     */
    static List<Set<BlockPos>> pieces(Set<BlockPos> blocks) {
        List<Set<BlockPos>> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos start : blocks) {
            // A block already taken into an earlier piece starts no new piece.
            if (!seen.add(start)) continue;
            Set<BlockPos> piece = new LinkedHashSet<>();
            Queue<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            piece.add(start);
            while (!queue.isEmpty()) {
                BlockPos at = queue.poll();
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos next = at.relative(d);
                    // Only blocks in the given set are visited, so the search never leaves it.
                    if (blocks.contains(next) && seen.add(next)) {
                        piece.add(next);
                        queue.add(next);
                    }
                }
            }
            // Pieces come out in the iteration order of their first blocks.
            out.add(piece);
        }
        return out;
    }
}
