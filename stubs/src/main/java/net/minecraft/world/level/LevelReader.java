// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: only what this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    Holder<Biome> getBiome(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    boolean isClientSide();

    ChunkAccess getChunk(int x, int z);

    /**
     * Every chunk counts as present in this stub, so hasChunkAt and isLoaded return true unless an
     * implementation overrides this; in Minecraft they report whether the chunk is loaded.
     */
    default boolean hasChunk(int x, int z) { return true; }

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    int getBrightness(LightLayer layer, BlockPos pos);

    /**
     * Sky darkening is fixed at zero here, so sky light is never dimmed; in Minecraft it rises at
     * night and in rain or thunder.
     */
    default int getSkyDarken() { return 0; }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    default BlockGetter getChunkForCollisions(int chunkX, int chunkZ) { return getChunk(chunkX, chunkZ); }

    /** Block collision shapes inside the box, moved to world coordinates. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos pos : BlockGetter.cellsOf(box.inflate(0.0, 0.5, 0.0))) {
            BlockState state = getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(this, pos);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : moved.toAabbs()) {
                if (part.intersects(box)) {
                    out.add(moved);
                    break;
                }
            }
        }
        return out;
    }

    default boolean noBlockCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    default boolean noCollision(Entity entity, AABB box) { return noBlockCollision(entity, box); }
}
