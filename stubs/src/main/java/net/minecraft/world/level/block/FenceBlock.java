// Stand-in for Minecraft's net.minecraft.world.level.block.FenceBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A post 1.5 blocks tall, as fences and walls collide. */
public class FenceBlock extends Block {
    public FenceBlock(Properties properties) {
        super(properties.noOcclusion());
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.box(0.375, 0.0, 0.375, 0.625, 1.5, 0.625);
    }

    @Override
    public boolean isFullCube(BlockState state) { return false; }

    @Override
    public boolean hasLargeCollisionShape(BlockState state) { return true; }
}
