// Stand-in for Minecraft's net.minecraft.world.level.block.LightBlock: only what this project calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class LightBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    public LightBlock(Properties properties) {
        super(properties.lightLevel((BlockState s) -> s.getValue(LEVEL)));
        registerDefaultState(defaultBlockState().setValue(LEVEL, 15));
    }

    /**
     * No waterlogged property, unlike Minecraft's light block.
     */
    @Override
    protected List<Property<?>> createStateProperties() { return List.of(LEVEL); }
}
