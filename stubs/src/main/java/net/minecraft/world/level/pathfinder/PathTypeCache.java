// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathTypeCache: only what this project calls.
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Remembers the path type of block cells, as computed from their states. */
public class PathTypeCache {
    private final Long2ObjectOpenHashMap<PathType> types = new Long2ObjectOpenHashMap<>();

    public PathType getOrCompute(BlockGetter level, BlockPos pos) {
        long key = pos.asLong();
        PathType type = types.get(key);
        if (type == null) {
            type = WalkNodeEvaluator.getPathTypeFromState(level, pos);
            types.put(key, type);
        }
        return type;
    }

    public void invalidate(BlockPos pos) { types.remove(pos.asLong()); }

    public void clear() { types.clear(); }
}
