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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ground-animal evaluator that reads path types over the mob's real body footprint, lets hoppers
 * accept rises up to their hop height, and refuses planned drops deeper than
 * {@link #MAX_GROUND_DROP}.
 */
public class FaunaWalkNodeEvaluator extends WalkNodeEvaluator {

    /** Largest planned floor-to-floor drop; deeper drops are refused. */
    private static final int MAX_GROUND_DROP = 4;

    /** Slack added to the hop height when computing the lift. */
    public static final double JUMP_SLACK = 0.125;

    /**
     * Hop height in blocks; setHopHeight keeps it at 0 or above.
     */
    private double hopHeight;
    /** Extra floor lift a hop gives: {@code max(0, hopHeight + JUMP_SLACK − max(1.125, stepHeight))}. */
    private double hopLift;
    /** Vertical delta limit used while a hopper's node accept runs lifted. */
    private int hopLimit;
    /** True while the lifted node accept runs, so it isn't re-entered. */
    private boolean climbing;
    /** How far node positions are shifted back so path type reads cover the real body. */
    private int footprintRadius;

    private PathNavigationRegion level;

    @Nullable
    private Vec3 startAt;

    /** Sets the body's hop height in blocks; negative values clamp to 0. */
    public void setHopHeight(double blocks) {
        hopHeight = Math.max(0.0, blocks);
    }

    /**
     * The extra lift a {@code hopHeight} gives over the jump gate of a {@code stepHeight} body —
     * 0 when the hop doesn't exceed the gate.
     */
    static double hopLift(double hopHeight, double stepHeight) {
        // A hop only helps beyond the 1.125 jump gate. Example: hopHeight 2.0 and stepHeight 0.6
        // give 2.0 + 0.125 − 1.125 = 1.0; hopHeight 1.0 gives 0.
        final double gate = Math.max(1.125, stepHeight);
        return Math.max(0.0, hopHeight + JUMP_SLACK - gate);
    }

    /** Whether a rise from {@code from} (plus {@code lift}) to {@code to} stays within the jump gate. */
    static boolean passesJumpGate(double to, double from, double lift, double stepHeight) {
        // Example: from 64 with lift 1.0 to 66 is a rise of 1.0 ≤ 1.125, so it passes.
        return to - (from + lift) <= Math.max(1.125, stepHeight);
    }

    /**
     * Runs on every prepare so the values follow the current mob. Example: hopHeight 2.5 gives
     * hopLimit 2.
     */
    private void prepareHop(double stepHeight) {
        hopLift = hopLift(hopHeight, stepHeight);
        hopLimit = Mth.floor(hopHeight);
        climbing = false;
    }

    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        super.prepare(level, mob);
        this.level = level;
        // Must follow super.prepare, which builds the currentContext installed here.
        WorkerPathTypeCache.install(currentContext);
        int cells = BodyFit.cells(mob.getBbWidth());
        // Width and depth are overwritten after super.prepare so the square body footprint
        // replaces the vanilla values.
        footprintRadius = -BodyFit.low(cells);
        entityWidth = cells;
        entityDepth = entityWidth;
        // Rounded up, so a 1.3-block body needs 2 cells of headroom.
        entityHeight = Mth.ceil(mob.getBbHeight());
        prepareHop(Entities.stepHeight(mob));
    }

    /** Shifts the read back by the footprint radius so it covers the real body. */
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        // The inherited scan covers entityWidth cells from its corner, so the corner is moved back
        // by footprintRadius on x and z.
        return super.getPathTypeOfMob(context, x - footprintRadius, y, z - footprintRadius, mob);
    }

    /** Exposes vanilla's static path type read of a block state. */
    static PathType pathTypeFromState(BlockGetter level, BlockPos pos) {
        return getPathTypeFromState(level, pos);
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        PathType type = super.getPathType(context, x, y, z);
        // An open cell that still has a collision shape is standable ground.
        return type == PathType.OPEN && holds(context.level(), new BlockPos(x, y, z))
            ? checkNeighbourBlocks(context, x, y, z, PathType.WALKABLE) : type;
    }

    /** Below the vanilla floor, falls back to the top of the block's collision shape. */
    @Override
    protected double getFloorLevel(BlockPos pos) {
        double floor = super.getFloorLevel(pos);
        // The fallback is used only when the vanilla floor sits below this block. An empty shape
        // keeps the vanilla value.
        if (floor >= pos.getY()) return floor;
        VoxelShape shape = this.level.getBlockState(pos).getCollisionShape(this.level, pos);
        return shape.isEmpty() ? floor : pos.getY() + shape.max(Direction.Axis.Y);
    }

    /** True when the block at {@code pos} has a collision shape. */
    static boolean holds(BlockGetter level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Seeds the start from the given position instead of {@code mob.position()}. */
    public void startAt(@Nullable Vec3 at) {
        this.startAt = at;
    }

    private Vec3 from() {
        return startAt != null ? startAt : mob.position();
    }

    /** Picks the start node from the seeded position, snapped to the body's footprint column. */
    @Override
    public Node getStart() {
        Vec3 at = from();
        int y;
        // Rises through the water column, then steps back one cell to the topmost water block.
        if (this.canFloat() && this.mob.isInWater()) {
            y = Mth.floor(at.y);
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            BlockState blockstate = level.getBlockState(mutable.set(at.x, y, at.z));
            while (blockstate.getFluidState().is(FluidTags.WATER)) {
                y++;
                blockstate = level.getBlockState(mutable.set(at.x, y, at.z));
            }
            --y;
        } else if (this.mob.onGround()) {
            // Adding +0.5 before flooring puts a body standing on a block top or slab top in the
            // cell above. Example: y 64.5 gives 65.
            y = Mth.floor(at.y + 0.5);
        } else {
            BlockPos blockpos = BlockPos.containing(at);
            // Descends through empty, fluid-free cells, stopping at the minimum build height.
            while (blockpos.getY() > this.mob.level().getMinBuildHeight() && level.getBlockState(blockpos).getCollisionShape(level, blockpos).isEmpty() && this.level.getFluidState(blockpos).isEmpty()) {
                blockpos = blockpos.below();
            }

            // The body stands inside a fluid cell but on top of a solid one.
            y = this.level.getFluidState(blockpos).isEmpty() ? blockpos.above().getY() : blockpos.getY();
        }

        return getStartNode(new BlockPos(BodyFit.node(at.x, entityWidth), y, BodyFit.node(at.z, entityDepth)));
    }

    /** Exposes the cached node at a position. */
    public Node nodeAt(int x, int y, int z) {
        return getNode(x, y, z);
    }

    /** Whether the cell has a non-negative malus and isn't open air. */
    public boolean groundStandable(int x, int y, int z) {
        PathType type = getCachedPathType(x, y, z);
        // A negative malus forbids the type. OPEN is rejected because air is not ground.
        return mob.getPathfindingMalus(type) >= 0.0F && type != PathType.OPEN;
    }

    /** Hoppers accept rises up to their hop by lifting the floor level once per accept. */
    @Override
    @Nullable
    protected Node findAcceptedNode(int x, int y, int z, int verticalDeltaLimit, double nodeFloorLevel,
                                    Direction direction, PathType pathType) {
        // Lift applies only when a step up is already allowed. The inherited accept calls this
        // override again when it steps up, so the flag keeps nested calls unlifted and the lift is
        // added once.
        if (hopLift > 0.0 && !climbing && verticalDeltaLimit > 0) {
            climbing = true;
            try {
                return acceptNode(x, y, z, Math.max(verticalDeltaLimit, hopLimit),
                    nodeFloorLevel + hopLift, direction, pathType);
            } finally {
                // Reset in finally so an exception cannot leave later accepts unlifted.
                climbing = false;
            }
        }
        return acceptNode(x, y, z, verticalDeltaLimit, nodeFloorLevel, direction, pathType);
    }

    @Nullable
    private Node acceptNode(int x, int y, int z, int verticalDeltaLimit, double nodeFloorLevel,
                            Direction direction, PathType pathType) {
        // Fences are treated as impassable.
        if (pathType == PathType.FENCE) pathType = PathType.BLOCKED;
        Node node = super.findAcceptedNode(x, y, z, verticalDeltaLimit, nodeFloorLevel, direction, pathType);
        // BLOCKED nodes pass through unchanged. Example: leaving y 70 and landing at 65 is a drop
        // of 5 > 4, so the node is refused.
        if (node != null && node.type != PathType.BLOCKED && y - node.y > MAX_GROUND_DROP) return null;
        else if (node != null && refusesDoorway(node.type, mob.getBbWidth())) return null;
        return node;
    }

    /** Whether a body too wide for a doorway refuses a door node. */
    static boolean refusesDoorway(PathType type, double width) {
        return (type == PathType.WALKABLE_DOOR || type == PathType.DOOR_OPEN) && !BodyFit.passesDoorway(width);
    }
}
