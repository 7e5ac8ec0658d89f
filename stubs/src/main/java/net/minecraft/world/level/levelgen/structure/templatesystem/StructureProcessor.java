// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor: only what this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    /** Returns the block to place for one template block (already moved to world coordinates), or null to skip it. */
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
                                                             StructureTemplate.StructureBlockInfo originalBlockInfo,
                                                             StructureTemplate.StructureBlockInfo blockInfo,
                                                             StructurePlaceSettings settings) {
        return blockInfo;
    }

    protected abstract StructureProcessorType<?> getType();
}
