// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: only what this project calls.
// Ground movement: a cell is walkable when it is open with a solid floor; neighbours step up to the mob's
// step height (or one block), drop down to the first ground below, and respect each path type's malus.
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WalkNodeEvaluator extends NodeEvaluator {
    public static final double SPACE_BETWEEN_WALL_POSTS = 0.5;
    private final Long2ObjectMap<PathType> pathTypesByPosCache = new Long2ObjectOpenHashMap<>();

    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        super.prepare(level, mob);
        pathTypesByPosCache.clear();
    }

    @Override
    public void done() {
        pathTypesByPosCache.clear();
        super.done();
    }

    @Override
    public Node getStart() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int y = mob.blockPosition().getY();
        BlockGetter level = currentContext.level();
        if (canFloat() && mob.isInWater()) {
            while (level.getFluidState(pos.set(mob.getX(), y, mob.getZ())).is(FluidTags.WATER)) y++;
            y--;
        } else if (mob.onGround()) {
            y = Mth.floor(mob.getY() + 0.5);
        } else {
            BlockPos below = mob.blockPosition();
            while (below.getY() > level.getMinBuildHeight()
                    && level.getBlockState(below).getCollisionShape(level, below).isEmpty()) below = below.below();
            y = below.above().getY();
        }
        // This stub always starts at the mob's own column. Minecraft, when that cell is blocked or
        // has a negative malus, first tries the cells under the corners of the mob's bounding box.
        return getStartNode(new BlockPos(mob.blockPosition().getX(), y, mob.blockPosition().getZ()));
    }

    protected Node getStartNode(BlockPos pos) {
        Node node = getNode(pos);
        node.type = getCachedPathType(node.x, node.y, node.z);
        node.costMalus = mob.getPathfindingMalus(node.type);
        return node;
    }

    @Override
    public Target getTarget(double x, double y, double z) { return getTargetNodeAt(x, y, z); }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        int stepUp = 0;
        PathType above = getCachedPathType(node.x, node.y + 1, node.z);
        PathType here = getCachedPathType(node.x, node.y, node.z);
        if (mob.getPathfindingMalus(above) >= 0.0F && here != PathType.STICKY_HONEY) {
            stepUp = Mth.floor(Math.max(1.0F, mob.maxUpStep()));
        }
        double floor = getFloorLevel(new BlockPos(node.x, node.y, node.z));
        Node[] cardinal = new Node[4];
        Direction[] dirs = {Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.NORTH};
        for (int i = 0; i < 4; i++) {
            Direction d = dirs[i];
            Node n = findAcceptedNode(node.x + d.getStepX(), node.y, node.z + d.getStepZ(), stepUp, floor, d, here);
            cardinal[i] = n;
            if (isNeighborValid(n, node) && count < out.length) out[count++] = n;
        }
        int[][] diagonals = {{0, 1}, {0, 2}, {3, 1}, {3, 2}};
        for (int[] pair : diagonals) {
            Direction a = dirs[pair[0]], b = dirs[pair[1]];
            // This stub looks up each diagonal even when its two cardinal cells already rule it
            // out, so costs and closed flags can still change. It also needs both cardinals to
            // have a non-negative malus even when they sit lower than the root, with no allowance
            // for narrow mobs between fences. Minecraft looks up the diagonal only after the
            // cardinals pass, and lets a lower cardinal through whatever its malus.
            Node diag = findAcceptedNode(node.x + a.getStepX() + b.getStepX(), node.y, node.z + a.getStepZ() + b.getStepZ(),
                    stepUp, floor, a, here);
            if (isDiagonalValid(node, cardinal[pair[0]], cardinal[pair[1]], diag) && count < out.length) out[count++] = diag;
        }
        return count;
    }

    protected boolean isNeighborValid(Node neighbor, Node node) {
        return neighbor != null && !neighbor.closed && (neighbor.costMalus >= 0.0F || node.costMalus < 0.0F);
    }

    protected boolean isDiagonalValid(Node root, Node a, Node b, Node diagonal) {
        if (diagonal == null || a == null || b == null || diagonal.closed) return false;
        if (a.y > root.y || b.y > root.y) return false;
        if (a.type == PathType.WALKABLE_DOOR || b.type == PathType.WALKABLE_DOOR || diagonal.type == PathType.WALKABLE_DOOR) return false;
        return diagonal.costMalus >= 0.0F && a.costMalus >= 0.0F && b.costMalus >= 0.0F;
    }

    protected double getFloorLevel(BlockPos pos) {
        BlockGetter level = currentContext.level();
        return (canFloat() || isAmphibious()) && level.getFluidState(pos).is(FluidTags.WATER)
                ? pos.getY() + 0.5 : getFloorLevel(level, pos);
    }

    public static double getFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        return below.getY() + (shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y));
    }

    protected boolean isAmphibious() { return false; }

    private double mobJumpHeight() { return Math.max(1.125, mob.maxUpStep()); }

    protected Node findAcceptedNode(int x, int y, int z, int verticalDeltaLimit, double nodeFloorLevel,
                                    Direction direction, PathType fromType) {
        Node node = null;
        double floor = getFloorLevel(new BlockPos(x, y, z));
        if (floor - nodeFloorLevel > mobJumpHeight()) return null;
        PathType type = getCachedPathType(x, y, z);
        float malus = mob.getPathfindingMalus(type);
        if (malus >= 0.0F) node = getNodeAndUpdateCostToMax(x, y, z, type, malus);
        if (type != PathType.WALKABLE && !(isAmphibious() && type == PathType.WATER)) {
            if ((node == null || node.costMalus < 0.0F) && verticalDeltaLimit > 0
                    && (type != PathType.FENCE || canWalkOverFences()) && type != PathType.UNPASSABLE_RAIL
                    && type != PathType.TRAPDOOR && type != PathType.POWDER_SNOW) {
                // The step up is accepted here without the bounding-box collision test that
                // Minecraft applies to mobs narrower than one block.
                node = findAcceptedNode(x, y + 1, z, verticalDeltaLimit - 1, nodeFloorLevel, direction, fromType);
            } else if (!isAmphibious() && type == PathType.WATER && !canFloat()) {
                node = tryFindFirstNonWaterBelow(x, y, z, node);
            } else if (type == PathType.OPEN) {
                node = tryFindFirstGroundNodeBelow(x, y, z);
            } else if (node == null && (type == PathType.FENCE || type == PathType.DOOR_WOOD_CLOSED
                    || type == PathType.DOOR_IRON_CLOSED || type == PathType.TRAPDOOR)) {
                node = getNode(x, y, z);
                node.closed = true;
                node.type = type;
                node.costMalus = type.getMalus();
            }
        }
        return node;
    }

    private Node tryFindFirstNonWaterBelow(int x, int y, int z, Node node) {
        int minY = mob.level().getMinBuildHeight();
        for (int i = y - 1; i >= minY; i--) {
            PathType type = getCachedPathType(x, i, z);
            if (type != PathType.WATER) return node;
            node = getNodeAndUpdateCostToMax(x, i, z, type, mob.getPathfindingMalus(type));
        }
        return node;
    }

    private Node tryFindFirstGroundNodeBelow(int x, int y, int z) {
        int minY = mob.level().getMinBuildHeight();
        for (int i = y - 1; i >= minY; i--) {
            if (y - i > mob.getMaxFallDistance()) return getBlockedNode(x, i, z);
            PathType type = getCachedPathType(x, i, z);
            float malus = mob.getPathfindingMalus(type);
            if (type != PathType.OPEN) {
                return malus >= 0.0F ? getNodeAndUpdateCostToMax(x, i, z, type, malus) : getBlockedNode(x, i, z);
            }
        }
        return getBlockedNode(x, y, z);
    }

    private Node getNodeAndUpdateCostToMax(int x, int y, int z, PathType type, float malus) {
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, malus);
        return node;
    }

    private Node getBlockedNode(int x, int y, int z) {
        Node node = getNode(x, y, z);
        node.type = PathType.BLOCKED;
        node.costMalus = -1.0F;
        return node;
    }

    protected PathType getCachedPathType(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        PathType cached = pathTypesByPosCache.get(key);
        if (cached == null) {
            cached = getPathTypeOfMob(currentContext, x, y, z, mob);
            pathTypesByPosCache.put(key, cached);
        }
        return cached;
    }

    /** The type the whole body meets: any impassable cell wins, else the costliest, the feet cell on ties. */
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        PathType best = adjustForMob(getPathType(context, x, y, z));
        for (int dx = 0; dx < entityWidth; dx++)
            for (int dy = 0; dy < entityHeight; dy++)
                for (int dz = 0; dz < entityDepth; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    PathType t = adjustForMob(getPathType(context, x + dx, y + dy, z + dz));
                    if (t == PathType.FENCE || t == PathType.UNPASSABLE_RAIL) return t;
                    float m = mob.getPathfindingMalus(t);
                    if (m < 0.0F) return t;
                    if (dy > 0 && t == PathType.WALKABLE) continue;
                    if (m > mob.getPathfindingMalus(best)) best = t;
                }
        return best;
    }

    private PathType adjustForMob(PathType type) {
        if (type == PathType.DOOR_WOOD_CLOSED && canOpenDoors() && canPassDoors()) return PathType.WALKABLE_DOOR;
        if (type == PathType.DOOR_OPEN && !canPassDoors()) return PathType.BLOCKED;
        return type;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeStatic(context, new BlockPos.MutableBlockPos(x, y, z));
    }

    public static PathType getPathTypeStatic(PathfindingContext context, BlockPos.MutableBlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        PathType type = context.getPathTypeFromState(x, y, z);
        if (type == PathType.OPEN && y >= context.level().getMinBuildHeight() + 1) {
            PathType below = context.getPathTypeFromState(x, y - 1, z);
            type = switch (below) {
                // Lava below an open cell gives DAMAGE_FIRE in this stub. Minecraft treats that
                // cell as OPEN.
                case DAMAGE_FIRE, LAVA -> PathType.DAMAGE_FIRE;
                case DAMAGE_OTHER -> PathType.DAMAGE_OTHER;
                case STICKY_HONEY -> PathType.STICKY_HONEY;
                case POWDER_SNOW -> PathType.DANGER_POWDER_SNOW;
                case WALKABLE, OPEN, WATER -> PathType.OPEN;
                default -> PathType.WALKABLE;
            };
        }
        if (type == PathType.WALKABLE) type = checkNeighbourBlocks(context, x, y, z, type);
        return type;
    }

    /** A walkable cell next to fire, harm or water is marked as in danger of it. */
    public static PathType checkNeighbourBlocks(PathfindingContext context, int x, int y, int z, PathType fallback) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    PathType t = context.getPathTypeFromState(x + dx, y + dy, z + dz);
                    if (t == PathType.DAMAGE_OTHER) return PathType.DANGER_OTHER;
                    if (t == PathType.DAMAGE_FIRE || t == PathType.LAVA) return PathType.DANGER_FIRE;
                    if (t == PathType.WATER) return PathType.WATER_BORDER;
                    if (t == PathType.DAMAGE_CAUTIOUS) return PathType.DAMAGE_CAUTIOUS;
                }
        return fallback;
    }

    /** The type a single block cell has on its own. */
    protected static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return PathType.OPEN;
        if (state.is(BlockTags.LEAVES)) return PathType.LEAVES;
        // Only the sweet berry bush counts as DAMAGE_OTHER here. Minecraft also counts cactus, and
        // it yields types this stub never returns from a block, such as TRAPDOOR, RAIL,
        // STICKY_HONEY, COCOA and DAMAGE_CAUTIOUS.
        if (state.is(Blocks.SWEET_BERRY_BUSH)) return PathType.DAMAGE_OTHER;
        if (state.getBlock() instanceof PowderSnowBlock) return PathType.POWDER_SNOW;
        if (isBurningBlock(state)) return PathType.DAMAGE_FIRE;
        if (state.getBlock() instanceof DoorBlock door) {
            if (door.isOpen(state)) return PathType.DOOR_OPEN;
            return DoorBlock.isWoodenDoor(state) ? PathType.DOOR_WOOD_CLOSED : PathType.DOOR_IRON_CLOSED;
        }
        // Here every fence gate counts as FENCE, open or shut, and walls do not. Minecraft counts
        // walls and only closed fence gates.
        if (state.getBlock() instanceof FenceBlock || state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES)) return PathType.FENCE;
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) return PathType.LAVA;
        if (fluid.is(FluidTags.WATER)) return PathType.WATER;
        return state.isPathfindable(net.minecraft.world.level.pathfinder.PathComputationType.LAND) ? PathType.OPEN : PathType.BLOCKED;
    }
}
