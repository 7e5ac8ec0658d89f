/*
 * Bundles one navigation solve's inputs: the neighbour source, the goal block with the mode to
 * arrive in, per-mode cost weights, a range, a generation number and a danger field.
 */
package net.lannefen.liberanimalium.fauna.move;

import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.core.BlockPos;

/** Immutable input to one solve. */
public record SolveRequest(
        NavSolver.NeighborSource source,
        BlockPos goal,
        MoveMode goalMode,
        Map<MoveMode, Float> modeCost,
        float range,
        long generation,
        NavSolver.DangerField danger) {
    /** Convenience for callers with no danger field. */
    public SolveRequest(
            NavSolver.NeighborSource source,
            BlockPos goal,
            MoveMode goalMode,
            Map<MoveMode, Float> modeCost,
            float range,
            long generation) {
        // Delegates to the canonical constructor, so callers without a danger field get
        // DangerField.NONE rather than null.
        this(source, goal, goalMode, modeCost, range, generation, NavSolver.DangerField.NONE);
    }
}
