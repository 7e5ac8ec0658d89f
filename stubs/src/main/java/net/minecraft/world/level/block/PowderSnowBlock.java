// Stand-in for Minecraft's net.minecraft.world.level.block.PowderSnowBlock: only what this project calls.
package net.minecraft.world.level.block;

public class PowderSnowBlock extends Block {
    public PowderSnowBlock(Properties properties) {
        super(properties.noCollission().dynamicShape());
    }
}
