// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: only what this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The starts placed in this level (by StructureSet.placeStarts as chunks are first generated, or with addStart). */
public class StructureManager {
    private final Level level;
    private final List<StructureStart> starts = new ArrayList<>();
    private final java.util.Set<Long> generated = new java.util.HashSet<>();

    public StructureManager(Level level) {
        this.level = level;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        for (StructureStart start : starts) {
            if (start.getBoundingBox().isInside(pos) && isIn(start, tag)) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** Stand-in: the chunk's structure step (vanilla keeps it as the chunk's status), run once per chunk. */
    public void generate(net.minecraft.world.level.ChunkPos chunk) {
        if (generated.add(chunk.toLong())) net.minecraft.world.level.levelgen.structure.StructureSet.placeStarts((net.minecraft.server.level.ServerLevel) level, chunk);
    }

    /** Stand-in: the chunks whose structure step ran (a save keeps them). */
    public java.util.Set<Long> generatedChunks() { return generated; }

    /** Stand-in: records a structure start placed in this level (vanilla keeps starts in chunk data). */
    public void addStart(StructureStart start) { starts.add(start); }

    public List<StructureStart> starts() { return List.copyOf(starts); }

    /** Whether the start's structure, by its id in the structure registry, is in the tag. */
    public static boolean isIn(StructureStart start, TagKey<Structure> tag) {
        return start.isValid() && BuiltInRegistries.STRUCTURE.wrapAsHolder(start.getStructure()).is(tag);
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }
}
