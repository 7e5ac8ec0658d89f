// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what this project calls.
// Holds blocks at template-relative positions; placing runs the settings' processors over each and sets the result.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public List<StructureBlockInfo> blocks() { return blocks; }

    /** Adds a block at a template-relative position. */
    public void addBlock(BlockPos relative, BlockState state, CompoundTag nbt) {
        blocks.add(new StructureBlockInfo(relative.immutable(), state, nbt));
    }

    /** Reads a template file's NBT: its palette of block states and its blocks (pos, state index, optional block entity nbt). */
    public static StructureTemplate load(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        // Only the single palette list and the blocks are read; Minecraft also reads the palettes
        // list of alternatives, the saved size and the entities.
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        for (Tag t : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) t;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            template.addBlock(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    NbtUtils.readBlockState(palette.getCompound(block.getInt("state"))), block.contains("nbt") ? block.getCompound("nbt") : null);
        }
        return template;
    }

    /** The box the blocks fill once placed at offset. */
    public BoundingBox getBoundingBox(BlockPos offset) {
        // The box spans the stored blocks, not the saved size as in Minecraft, so a template with
        // empty edges gives a smaller box.
        BlockPos min = blocks.get(0).pos(), max = min;
        for (StructureBlockInfo b : blocks) {
            min = new BlockPos(Math.min(min.getX(), b.pos().getX()), Math.min(min.getY(), b.pos().getY()), Math.min(min.getZ(), b.pos().getZ()));
            max = new BlockPos(Math.max(max.getX(), b.pos().getX()), Math.max(max.getY(), b.pos().getY()), Math.max(max.getZ(), b.pos().getZ()));
        }
        return new BoundingBox(offset.getX() + min.getX(), offset.getY() + min.getY(), offset.getZ() + min.getZ(),
                offset.getX() + max.getX(), offset.getY() + max.getY(), offset.getZ() + max.getZ());
    }

    /** Moves each block to offset + its position and runs every processor; blocks a processor drops are left out. */
    public static List<StructureBlockInfo> processBlockInfos(LevelReader level, BlockPos offset, BlockPos pivot,
                                                             StructurePlaceSettings settings, List<StructureBlockInfo> infos) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo original : infos) {
            // Positions are only shifted by offset; Minecraft first rotates and mirrors them
            // around pivot by the settings.
            BlockPos world = offset.offset(original.pos().getX(), original.pos().getY(), original.pos().getZ());
            StructureBlockInfo current = new StructureBlockInfo(world, original.state(), original.nbt() == null ? null : original.nbt().copy());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (current == null) break;
                current = processor.processBlock(level, offset, pivot, original, current, settings);
            }
            if (current != null) out.add(current);
        }
        return out;
    }

    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : processBlockInfos(level, offset, pivot, settings, blocks)) {
            // Each block is set as given; Minecraft's placement also waterlogs, updates shapes at
            // the edges and spawns the template's entities.
            level.setBlock(info.pos(), info.state(), flags);
            if (info.nbt() != null) {
                BlockEntity be = level.getBlockEntity(info.pos());
                if (be != null) be.loadWithComponents(info.nbt(), level.getLevel().registryAccess());
            }
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
