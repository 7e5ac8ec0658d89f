// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;

public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;

    /**
     * Unlike Minecraft, this skips the world-border check and the test on the block above.
     */
    SpawnPlacementType IN_WATER = (level, pos, type) -> {
        if (type == null) return false;
        return level.getFluidState(pos).is(FluidTags.WATER);
    };

    SpawnPlacementType IN_LAVA = (level, pos, type) ->
            type != null && level.getFluidState(pos).is(FluidTags.LAVA);

    /** Solid block below, nothing solid in the body space. */
    SpawnPlacementType ON_GROUND = (level, pos, type) -> {
        if (type == null) return false;
        BlockPos below = pos.below();
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return false;
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getFluidState(pos).isEmpty();
    };
}
