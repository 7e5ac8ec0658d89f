// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: only what this project calls.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Always null in this stub, whereas in Minecraft this method has no default and each
     * implementation returns the block entity at the position.
     */
    default BlockEntity getBlockEntity(BlockPos pos) { return null; }

    /**
     * Fixed at -64, with a height of 384, for every getter, whereas in Minecraft each level takes
     * these from its dimension type, so they differ between dimensions.
     */
    default int getMinBuildHeight() { return -64; }

    default int getHeight() { return 384; }

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    /** Walks the cells the ray crosses (3D DDA) and returns the first block or fluid shape it meets. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) return missAt(from, to);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int endX = floor(to.x), endY = floor(to.y), endZ = floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.z) : (from.z - z));
        int guard = 0;
        // The 100000-cell cap ends the walk early on very long rays and returns a miss, which
        // Minecraft's ray walk does not do.
        while (guard++ < 100000) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipCell(context, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX; tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY; tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ; tMaxZ += tDeltaZ;
            }
        }
        return missAt(from, to);
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = clipShape(context.getBlockShape(state, this, pos), pos, from, to);
        BlockHitResult fluid = clipShape(context.getFluidShape(getFluidState(pos), this, pos), pos, from, to);
        if (fluid != null && (best == null || from.distanceToSqr(fluid.getLocation()) < from.distanceToSqr(best.getLocation()))) {
            best = fluid;
        }
        return best;
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        if (shape.isEmpty()) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from)) return new BlockHitResult(from, faceOf(box, from, from, to), pos, true);
            var at = box.clip(from, to);
            if (at.isPresent()) {
                double d = from.distanceToSqr(at.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = new BlockHitResult(at.get(), faceOf(box, at.get(), from, to), pos, false);
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 at, Vec3 from, Vec3 to) {
        double eps = 1.0E-7;
        if (Math.abs(at.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < eps) return Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < eps) return Direction.SOUTH;
        Vec3 d = from.subtract(to);
        return Direction.getNearest(d.x, d.y, d.z);
    }

    private static BlockHitResult missAt(Vec3 from, Vec3 to) {
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    /** Every block cell a box touches. */
    static Iterable<BlockPos> cellsOf(AABB box) {
        List<BlockPos> out = new java.util.ArrayList<>();
        int x0 = floor(box.minX), y0 = floor(box.minY), z0 = floor(box.minZ);
        int x1 = floor(box.maxX), y1 = floor(box.maxY), z1 = floor(box.maxZ);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) out.add(new BlockPos(x, y, z));
        return out;
    }
}
