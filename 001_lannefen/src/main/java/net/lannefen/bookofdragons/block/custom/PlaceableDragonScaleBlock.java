package net.lannefen.bookofdragons.block.custom;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pile of one to four shed dragon scales lying on the floor. Using more of the same scales on a
 * pile adds to it; the pile needs solid ground under it and faces where it was laid from.
 */
public class PlaceableDragonScaleBlock extends Block {

    /** How many scales lie in the pile, 1..4. */
    public static final IntegerProperty AMOUNT = IntegerProperty.create("amount", 1, 4);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The pile lies flat: one pixel high. */
    private static final VoxelShape SHAPE = Shapes.box(0.0, 0.0, 0.0, 1.0, 1.0 / 16.0, 1.0);

    /** The scale item this pile is made of. */
    private final Supplier<Item> scales;

    public PlaceableDragonScaleBlock(Properties properties, Supplier<Item> scales) {
        super(properties);
        this.scales = scales;
    }

    @Override
    protected List<Property<?>> createStateProperties() {
        return List.of(AMOUNT, FACING);
    }

    /** The scale item this pile is made of. */
    public Item scales() {
        return scales.get();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState here = context.getLevel().getBlockState(context.getClickedPos());
        // Laid onto a pile of the same scales, the pile grows by one instead.
        if (here.is(this)) {
            return here.setValue(AMOUNT, Math.min(4, here.getValue(AMOUNT) + 1));
        }
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Only the pile's own scales add to it, and only below the full four.
        ItemStack stack = context.getItemInHand();
        return !context.isSecondaryUseActive() && stack.is(scales()) && state.getValue(AMOUNT) < 4;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A pile whose floor is gone falls apart.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }
}
