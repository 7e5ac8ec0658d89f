// Stand-in for Minecraft's net.minecraft.world.level.block.FireBlock: only what this project calls.
package net.minecraft.world.level.block;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) {
        super(properties);
    }
}
