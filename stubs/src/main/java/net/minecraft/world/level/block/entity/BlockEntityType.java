// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: only what this project calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<DispenserBlockEntity> DISPENSER = Builder.of(DispenserBlockEntity::new,
            net.minecraft.world.level.block.Blocks.DISPENSER).build(null).named("minecraft:dispenser");
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;
    /**
     * Set only by named and null otherwise; Minecraft looks the id up in its block entity registry
     * instead.
     */
    private String id;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    /** Optional save id ("namespace:path") written by saveWithFullMetadata. */
    public String id() { return id; }

    public BlockEntityType<T> named(String id) { this.id = id; return this; }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        /** The data-fixer type is not modelled; any value (usually null) is accepted. */
        public BlockEntityType<T> build(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}
