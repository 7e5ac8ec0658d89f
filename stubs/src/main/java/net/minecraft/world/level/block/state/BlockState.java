// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An immutable block plus property values; equal states compare equal. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }

    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onRemove(net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        block.onRemove(this, level, pos, newState, movedByPiston);
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.isTagged(tag); }

    public boolean is(Holder<Block> holder) { return holder.value() == block; }

    public boolean canOcclude() { return block.properties().canOccludeFlag(); }

    public boolean isAir() { return block.properties().isAirFlag(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> property) {
        return hasProperty(property) ? java.util.Optional.of(getValue(property)) : java.util.Optional.empty();
    }

    /**
     * Any value is stored, even one outside the property's possible values, and a fresh state
     * comes back; Minecraft rejects such a value with IllegalArgumentException and returns its one
     * shared instance, so compare these states with equals, not ==.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        java.util.List<T> all = new java.util.ArrayList<>(property.getPossibleValues());
        int i = all.indexOf(getValue(property));
        return setValue(property, all.get((i + 1) % all.size()));
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        // The collision context is dropped and the context-free block call runs, whereas Minecraft
        // passes the context on to the block.
        return block.getCollisionShape(this, level, pos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape(this, level, pos, context);
    }

    public boolean canSurvive(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public BlockState updateShape(Direction direction, BlockState neighborState, net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return block.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
        return block.canBeReplaced(this, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollisionFlag() && block.isFullCube(this);
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return block.properties().canOccludeFlag() && block.isFullCube(this);
    }

    public boolean isSolid() { return block.properties().hasCollisionFlag() && !block.properties().isAirFlag(); }

    public boolean blocksMotion() { return isSolid(); }

    public boolean canBeReplaced() { return block.properties().replaceableFlag() || isAir(); }

    public boolean hasLargeCollisionShape() { return block.hasLargeCollisionShape(this); }

    /**
     * The face is not consulted: a collidable full cube is sturdy on every side and anything else
     * on none, where Minecraft checks the given face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return block.properties().hasCollisionFlag() && block.isFullCube(this);
    }

    public boolean isPathfindable(PathComputationType type) { return block.isPathfindable(this, type); }

    public FluidState getFluidState() {
        if (block.properties().fluidType() != null) return block.properties().fluidType().defaultFluidState();
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.defaultFluidState();
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.properties().mapColorValue(); }

    public SoundType getSoundType() { return block.properties().soundTypeValue(); }

    public int getLightEmission() { return block.properties().lightEmissionFn().applyAsInt(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTimeValue(); }

    public boolean hasBlockEntity() { return block instanceof net.minecraft.world.level.block.EntityBlock; }

    @Override
    public boolean equals(Object o) {
        // Equality is by block identity and property values; Minecraft keeps one instance per
        // state and compares by identity.
        return this == o || o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return Objects.hash(System.identityHashCode(block), values); }

    @Override
    public String toString() {
        if (values.isEmpty()) return "Block{" + block.getName() + "}";
        StringBuilder b = new StringBuilder("Block{" + block.getName() + "}[");
        boolean first = true;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            if (!first) b.append(',');
            first = false;
            b.append(e.getKey().getName()).append('=').append(e.getValue());
        }
        return b.append(']').toString();
    }
}
