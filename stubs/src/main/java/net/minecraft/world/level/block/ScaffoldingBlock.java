// Stand-in for Minecraft's net.minecraft.world.level.block.ScaffoldingBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(Properties properties) {
        super(properties.noOcclusion().dynamicShape());
    }

    @Override
    public boolean isFullCube(BlockState state) { return false; }
}
