/*
 * Plans swimming paths along the water surface. The start and the target are each snapped onto a
 * nearby surface, and each node links to the four horizontal cells whose own surface lies within
 * two blocks of it and whose body space above is free of collision shapes. prepare must run first,
 * because it stores the region that the surface search and clearance checks read. If startAt was
 * given a position, it replaces the mob's position as the start.
 */
package net.lannefen.liberanimalium.body.nav.pathfinding;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.Target;
import net.minecraft.world.phys.Vec3;

/**
 * Water-surface evaluator: types water cells {@code WATER}, empty cells {@code OPEN} and solid
 * cells {@code BLOCKED}, and links nodes along the water surface found within a small vertical
 * range.
 */
public class SwimNodeEvaluator extends NodeEvaluator {

    /**
     * Vertical reach of the surface search, and also the largest height change allowed between two
     * linked nodes.
     */
    private static final int SURFACE_SEARCH_RANGE = 2;
    /**
     * Horizontal offsets as {dx, dz}; there are no diagonals, so paths move in axis-aligned steps.
     */
    private static final int[][] HORIZONTAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Shared by findSurfaceY, hasClearance and getPathType, so each block read overwrites the
     * last; a position read from it must be used before the next lookup.
     */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    private PathNavigationRegion level;
    @Nullable
    private Vec3 startAt;

    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        super.prepare(level, mob);
        this.level = level;
        // Rounded up to whole cells, e.g. a 0.6-wide body gets 1.
        this.entityWidth = Mth.ceil(mob.getBbWidth());
        this.entityHeight = Mth.ceil(mob.getBbHeight());
        this.entityDepth = Mth.ceil(mob.getBbWidth());
    }

    public void startAt(@Nullable Vec3 at) {
        this.startAt = at;
    }

    private Vec3 from() {
        return startAt != null ? startAt : mob.position();
    }

    @Override
    public Node getStart() {
        Vec3 at = from();
        // Snap the start to the body's footprint column before searching for the surface.
        int footprint = BodyFit.cells(mob.getBbWidth());
        int x = BodyFit.node(at.x, footprint);
        int z = BodyFit.node(at.z, footprint);
        int y = findSurfaceY(x, Mth.floor(at.y), z);
        // With no surface in range, the floored position is used so a start node still exists.
        if (y == Integer.MIN_VALUE) y = Mth.floor(at.y);
        return getNode(x, y, z);
    }

    @Override
    public Target getTarget(double x, double y, double z) {
        int tx = Mth.floor(x);
        int tz = Mth.floor(z);
        int ty = findSurfaceY(tx, Mth.floor(y), tz);
        // Same fallback as the start, so an unreachable target still yields a node.
        if (ty == Integer.MIN_VALUE) ty = Mth.floor(y);
        return new Target(getNode(tx, ty, tz));
    }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int n = 0;
        for (int[] d : HORIZONTAL) {
            // Stops once the caller's array is full rather than overflowing it.
            if (n >= out.length) break;
            int nx = node.x + d[0];
            int nz = node.z + d[1];
            int ny = findSurfaceY(nx, node.y, nz);
            if (ny == Integer.MIN_VALUE) continue;
            if (Math.abs(ny - node.y) > SURFACE_SEARCH_RANGE) continue;
            if (!hasClearance(nx, ny, nz)) continue;
            out[n++] = getNode(nx, ny, nz);
        }
        return n;
    }

    /**
     * Finds a water surface (water cell without water above) within the search range of
     * {@code aroundY}. Returns {@link Integer#MIN_VALUE} if none.
     */
    private int findSurfaceY(int x, int aroundY, int z) {
        // Searches aroundY first, then above and below at growing distance, e.g. 64, 65, 63, 66,
        // 62. The first water cell with no water above wins, so a higher surface is preferred at
        // equal distance.
        for (int dy = 0; dy <= SURFACE_SEARCH_RANGE; dy++) {
            for (int sign : dy == 0 ? new int[]{0} : new int[]{1, -1}) {
                int y = aroundY + sign * dy;
                scan.set(x, y, z);
                if (!level.getFluidState(scan).is(FluidTags.WATER)) continue;
                scan.set(x, y + 1, z);
                if (!level.getFluidState(scan).is(FluidTags.WATER)) return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private boolean hasClearance(int x, int y, int z) {
        int footprint = BodyFit.cells(mob.getBbWidth());
        for (int dx = BodyFit.low(footprint); dx <= BodyFit.high(footprint); dx++) {
            for (int dz = BodyFit.low(footprint); dz <= BodyFit.high(footprint); dz++) {
                // Starts at dy 1 because the node cell itself is water; a body one block tall
                // checks no rows.
                for (int dy = 1; dy < entityHeight; dy++) {
                    scan.set(x + dx, y + dy, z + dz);
                    if (!level.getBlockState(scan).getCollisionShape(level, scan).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        // Ignores the mob, so the type depends only on the cell.
        return getPathType(context, x, y, z);
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockGetter cache = context.level();
        scan.set(x, y, z);
        // Water is tested before collision, so a waterlogged solid block still reads WATER.
        if (cache.getFluidState(scan).is(FluidTags.WATER)) return PathType.WATER;
        BlockState state = cache.getBlockState(scan);
        return state.getCollisionShape(cache, scan).isEmpty() ? PathType.OPEN : PathType.BLOCKED;
    }

    public Node nodeAt(int x, int y, int z) {
        return getNode(x, y, z);
    }
}
