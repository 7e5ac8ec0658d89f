package net.lannefen.liberanimalium.body.nav.pathfinding;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.compat.Entities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * Walk evaluator with a body-centred square footprint, fences as walls, a drop limit, a doorway
 * width check, and an optional hop above the normal step or jump height.
 */
public class FaunaWalkNodeEvaluator extends WalkNodeEvaluator {

    // Longest drop below the probed cell accepted for a ground step.
    private static final int MAX_GROUND_DROP = 4;
    public static final double JUMP_SLACK = 0.125;

    private double hopHeight; // blocks
    private double hopLift; // extra floor lift offered on a rising step
    private int hopLimit; // vertical step limit for the lifted pass
    private boolean climbing; // recursion guard: the lifted pass must not lift again

    public void setHopHeight(double blocks) {
        this.hopHeight = Math.max(0.0, blocks);
    }

    // How far the hop reaches above the step/jump gate, never negative.
    static double hopLift(double hopHeight, double stepHeight) {
        // Example: hopHeight 1.5, stepHeight 0.6 gives gate 1.125 and lift 1.5 + 0.125 - 1.125 =
        // 0.5. A hop of 1.0 gives no lift.
        double gate = Math.max(1.125, stepHeight);
        return Math.max(0.0, hopHeight + JUMP_SLACK - gate);
    }

    // Whether a rise from a (lifted) floor stays within the step/jump gate.
    static boolean passesJumpGate(double to, double from, double lift, double stepHeight) {
        // Example: rising from 64 to 65.5 with lift 0.5 and step 0.6 gives 65.5 - 64.5 = 1.0 ≤
        // 1.125, so the rise passes.
        return to - (from + lift) <= Math.max(1.125, stepHeight);
    }

    // Recomputes the hop allowance for the mob's step height.
    private void prepareHop(double stepHeight) {
        this.hopLift = hopLift(this.hopHeight, stepHeight);
        // Whole blocks only: a hop of 1.5 allows a vertical step of 1.
        this.hopLimit = Mth.floor(this.hopHeight);
        this.climbing = false;
    }

    private PathNavigationRegion level;

    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        super.prepare(level, mob);
        this.level = level;
        // Route path type lookups through the worker's cache for this context.
        WorkerPathTypeCache.install(this.currentContext);
        // Square footprint centred on the body, in whole cells.
        int half = BodyFit.radiusCells(mob.getBbWidth());
        // Width is always odd: radius 1 gives a 3x3 footprint; height is rounded up to whole
        // cells.
        this.footprintRadius = half;
        this.entityWidth = 2 * half + 1;
        this.entityDepth = this.entityWidth;
        this.entityHeight = Mth.ceil(mob.getBbHeight());
        prepareHop(Entities.stepHeight(mob));
    }

    // Offers the hop lift once on steps that may rise; the guard keeps the lifted pass's
    // own recursive calls unlifted.
    @Override
    @Nullable
    protected Node findAcceptedNode(int pX, int pY, int pZ, int pVerticalDeltaLimit,
                                    double pNodeFloorLevel, Direction pDirection, PathType pPathType) {
        // Lifts only positive-limit steps, and only outside the lifted pass itself.
        if (this.hopLift > 0.0 && !this.climbing && pVerticalDeltaLimit > 0) {
            this.climbing = true;
            try {
                // The lifted pass's result is returned as is, with no unlifted retry after it.
                return acceptNode(pX, pY, pZ, Math.max(pVerticalDeltaLimit, this.hopLimit),
                        pNodeFloorLevel + this.hopLift, pDirection, pPathType);
            } finally {
                this.climbing = false;
            }
        }
        return acceptNode(pX, pY, pZ, pVerticalDeltaLimit, pNodeFloorLevel, pDirection, pPathType);
    }

    @Nullable
    private Node acceptNode(int pX, int pY, int pZ, int pVerticalDeltaLimit,
                            double pNodeFloorLevel, Direction pDirection, PathType pPathType) {
        if (pPathType == PathType.FENCE) pPathType = PathType.BLOCKED; // fences count as walls
        Node node = super.findAcceptedNode(pX, pY, pZ, pVerticalDeltaLimit, pNodeFloorLevel, pDirection, pPathType);
        // Drops deeper than MAX_GROUND_DROP are refused.
        if (node != null && node.type != PathType.BLOCKED && pY - node.y > MAX_GROUND_DROP) return null;
        // Bodies too wide for a doorway do not pass door cells.
        if (node != null && refusesDoorway(node.type, this.mob.getBbWidth())) return null;
        return node;
    }

    static boolean refusesDoorway(PathType type, double width) {
        return (type == PathType.WALKABLE_DOOR || type == PathType.DOOR_OPEN)
                && !BodyFit.passesDoorway(width);
    }

    // Footprint radius in cells; shifts the base class's corner-anchored scan to centre on the body.
    private int footprintRadius;

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        // With radius 1 the type scan starts at x-1, z-1 and spans the 3-wide footprint around the
        // cell.
        return super.getPathTypeOfMob(context, x - this.footprintRadius, y, z - this.footprintRadius, mob);
    }

    // Exposes the base class's block-state path type lookup to this package.
    static PathType pathTypeFromState(BlockGetter level, BlockPos pos) {
        return getPathTypeFromState(level, pos);
    }

    // Position the start node is computed from; the mob's own position when unset.
    private @Nullable Vec3 startAt;

    public void startAt(@Nullable Vec3 at) {
        this.startAt = at;
    }

    private Vec3 from() {
        return this.startAt != null ? this.startAt : this.mob.position();
    }

    @Override
    public Node getStart() {
        Vec3 at = from();
        int y;
        // In water the start is the topmost water cell of the column.
        if (this.canFloat() && this.mob.isInWater()) {
            y = Mth.floor(at.y);
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            // Climbs while the cell holds water, then steps back to the last water cell.
            while (this.level.getBlockState(mutable.set(at.x, y, at.z)).getFluidState().is(FluidTags.WATER)) {
                y++;
            }
            y--;
        } else if (this.mob.onGround()) {
            // Adding 0.5 before flooring lifts a body standing on a block's upper half into the
            // cell above.
            y = Mth.floor(at.y + 0.5);
        } else {
            BlockPos pos = BlockPos.containing(at);
            // When airborne, falls through collision-free cells and starts just above the first
            // solid one, stopping at the world bottom.
            while (pos.getY() > this.mob.level().getMinBuildHeight()
                    && this.level.getBlockState(pos).getCollisionShape(this.level, pos).isEmpty()) {
                pos = pos.below();
            }
            y = pos.above().getY();
        }
        return getStartNode(new BlockPos(Mth.floor(at.x), y, Mth.floor(at.z)));
    }

    // The evaluator's cached node for a cell.
    public Node nodeAt(int x, int y, int z) {
        return super.getNode(x, y, z);
    }

    // A cell the mob may stand in: not open air and not priced negative for this mob.
    public boolean groundStandable(int x, int y, int z) {
        PathType type = getCachedPathType(x, y, z);
        // OPEN cells and cells with a negative malus for this mob are never standable.
        return this.mob.getPathfindingMalus(type) >= 0.0F && type != PathType.OPEN;
    }

}
