// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathfindingContext: only what this project calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final BlockGetter level;
    private PathTypeCache cache;
    private final BlockPos mobPosition;
    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    public PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
        // Each context gets a fresh cache here, so nothing carries over between searches.
        // Minecraft shares one cache per server level.
        this.cache = new PathTypeCache();
        this.mobPosition = mob.blockPosition();
    }

    public PathType getPathTypeFromState(int x, int y, int z) {
        BlockPos pos = mutablePos.set(x, y, z);
        return cache == null ? WalkNodeEvaluator.getPathTypeFromState(level, pos) : cache.getOrCompute(level, pos);
    }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    public BlockGetter level() { return level; }

    public BlockPos mobPosition() { return mobPosition; }
}
