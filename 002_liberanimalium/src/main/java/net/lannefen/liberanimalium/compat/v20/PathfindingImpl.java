/*
 * Reports whether a block state at a position can be pathed through for a given computation type,
 * by handing the question to the state's own m_60647_ check.
 */
package net.lannefen.liberanimalium.compat.v20;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

/** Whether a block state can be pathed through. */
public final class PathfindingImpl {
    private PathfindingImpl() {}

    public static boolean pathfindable(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return state.m_60647_(level, pos, type);
    }
}
