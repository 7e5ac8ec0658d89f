// Stand-in for Minecraft's net.minecraft.world.level.PathNavigationRegion: only what this project calls.
// A read-only window on a level between two corners, as the pathfinder sees it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class PathNavigationRegion implements BlockGetter {
    protected final int centerX;
    protected final int centerZ;
    protected final int maxX;
    protected final int maxZ;
    protected final Level level;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.centerX = from.getX() >> 4;
        this.centerZ = from.getZ() >> 4;
        this.maxX = to.getX() >> 4;
        this.maxZ = to.getZ() >> 4;
    }

    private boolean inside(BlockPos pos) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        return cx >= centerX && cx <= maxX && cz >= centerZ && cz <= maxZ;
    }

    public Level level() { return level; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inside(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return inside(pos) ? level.getFluidState(pos) : Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return inside(pos) ? level.getBlockEntity(pos) : null; }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public int getHeight() { return level.getHeight(); }
}
