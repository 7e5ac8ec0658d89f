/*
 * Asks a block state whether mobs can path through it for the given computation type, which is
 * land, water or air.
 */
package net.lannefen.liberanimalium.compat.v21;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

public final class PathfindingImpl {

    private PathfindingImpl() {}

    public static boolean pathfindable(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return state.isPathfindable(type);
    }
}
