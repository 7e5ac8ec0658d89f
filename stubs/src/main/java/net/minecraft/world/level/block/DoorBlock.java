// Stand-in for Minecraft's net.minecraft.world.level.block.DoorBlock: only what this project calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    private final boolean wooden;

    public DoorBlock(boolean wooden, Properties properties) {
        super(properties.noOcclusion());
        this.wooden = wooden;
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    /**
     * No hinge or powered property here, unlike Minecraft's door.
     */
    @Override
    protected List<Property<?>> createStateProperties() { return List.of(FACING, OPEN, HALF); }

    public boolean isOpen(BlockState state) { return state.getValue(OPEN); }

    public static boolean isWoodenDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock door && door.wooden;
    }

    public static boolean isWoodenDoor(Level level, BlockPos pos) { return isWoodenDoor(level.getBlockState(pos)); }

    /** Opens or closes both halves of the door at pos. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        // Minecraft's door sets only this half, leaves the other half to follow through neighbour
        // updates, and plays a sound and game event; this stub sets both halves directly and plays
        // nothing.
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        level.setBlock(pos, state.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_IMMEDIATE);
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState otherState = level.getBlockState(other);
        if (otherState.is(this)) level.setBlock(other, otherState.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_IMMEDIATE);
    }

    /** A 3/16 thick slab against the side the door faces (closed) or hinges to (open). */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Open shapes ignore the hinge side and always use the clockwise side.
        Direction side = state.getValue(OPEN) ? facing.getClockWise() : facing;
        double t = 3.0 / 16.0;
        return switch (side) {
            case NORTH -> Shapes.box(0, 0, 1 - t, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, t);
            case WEST -> Shapes.box(1 - t, 0, 0, 1, 1, 1);
            default -> Shapes.box(0, 0, 0, t, 1, 1);
        };
    }

    @Override
    public boolean isFullCube(BlockState state) { return false; }
}
