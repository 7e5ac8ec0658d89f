package net.lannefen.bookofdragons.block.custom;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Viking anvil: the Hooligan's job site. A heavy anvil that turns its long side across the
 * placer's view, as a smithing anvil does.
 */
public class VikingAnvilBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Foot, waist and a face running along X (facing east or west) or along Z. */
    private static final VoxelShape BASE = Shapes.box(2 / 16.0, 0.0, 2 / 16.0, 14 / 16.0, 4 / 16.0, 14 / 16.0);
    private static final VoxelShape ALONG_X = Shapes.or(BASE,
            Shapes.box(4 / 16.0, 4 / 16.0, 5 / 16.0, 12 / 16.0, 10 / 16.0, 11 / 16.0),
            Shapes.box(0.0, 10 / 16.0, 3 / 16.0, 1.0, 1.0, 13 / 16.0));
    private static final VoxelShape ALONG_Z = Shapes.or(BASE,
            Shapes.box(5 / 16.0, 4 / 16.0, 4 / 16.0, 11 / 16.0, 10 / 16.0, 12 / 16.0),
            Shapes.box(3 / 16.0, 10 / 16.0, 0.0, 13 / 16.0, 1.0, 1.0));

    public VikingAnvilBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected List<Property<?>> createStateProperties() {
        return List.of(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turned a quarter from the placer's view, so its length runs across the line of sight.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getClockWise());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        // The face runs along the facing's axis, across the placer's line of sight.
        return facing.getAxis() == Direction.Axis.X ? ALONG_X : ALONG_Z;
    }
}
