package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.PathfindingImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

/**
 * Consulta de pathfinding compartida entre ramas.
 */
public final class Pathfinding {

    private Pathfinding() {}

    /** ¿Es transitable el bloque en la celda para el tipo de cálculo dado? */
    public static boolean pathfindable(BlockState state, BlockGetter level, BlockPos pos,
                                       PathComputationType type) {
        // The answer depends on type: LAND, WATER and AIR can give different answers for the same
        // block.
        return PathfindingImpl.pathfindable(state, level, pos, type);
    }
}
