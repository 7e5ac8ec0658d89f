// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementType: only what this project calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public interface SpawnPlacementType {
    boolean isSpawnPositionOk(LevelReader level, BlockPos pos, @Nullable EntityType<?> type);

    default BlockPos adjustSpawnPosition(LevelReader level, BlockPos pos) {
        return pos;
    }
}
