// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column view over its level's block store. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = level.getBlockState(pos);
        if (old.equals(state)) return null;
        // Only the store changes: isMoving is ignored, and unlike Minecraft no onRemove or onPlace
        // call, block entity or heightmap update follows.
        level.storeBlockState(pos, state);
        setUnsaved(true);
        return old;
    }
}
