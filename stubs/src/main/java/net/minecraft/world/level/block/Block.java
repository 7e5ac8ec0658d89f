// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what this project calls.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    private final List<Property<?>> stateProperties;
    private BlockState defaultState;
    private final Set<String> tags = new HashSet<>();
    private String id = "unregistered";
    private Item item;

    public Block(Properties properties) {
        super(properties);
        this.stateProperties = List.copyOf(createStateProperties());
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) values.put(p, p.getPossibleValues().iterator().next());
        this.defaultState = new BlockState(this, values);
    }

    /** The state properties this block's states carry; subclasses list theirs. */
    protected List<Property<?>> createStateProperties() { return List.of(); }

    protected final void registerDefaultState(BlockState state) { this.defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public List<Property<?>> getStateProperties() { return stateProperties; }

    public net.minecraft.world.level.block.state.StateDefinition<Block, BlockState> getStateDefinition() {
        return new net.minecraft.world.level.block.state.StateDefinition<>(this, stateProperties);
    }

    /** The state to place for this context, or null to refuse. */
    @javax.annotation.Nullable
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** After a player (or other entity) placed the block. */
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
                            @javax.annotation.Nullable net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
    }

    /** Sets the registry path this block is known by (Blocks does this for its own entries). */
    public Block named(String id) { this.id = id; return this; }

    /** Adds tag paths (e.g. "leaves", "fences") that BlockState.is(TagKey) answers for. */
    public Block tagged(String... tagPaths) {
        for (String t : tagPaths) tags.add(t);
        return this;
    }

    public boolean isTagged(TagKey<Block> tag) {
        // A tag matches by its path alone or by its full id. So a tag from another namespace with
        // the same path, such as leaves, counts as a match. In Minecraft, tags are keyed by their
        // full id.
        return tags.contains(tag.location().getPath()) || tags.contains(tag.location().toString());
    }

    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation key = registeredKey();
        return key != null ? "block." + key.getNamespace() + "." + key.getPath().replace('/', '.') : "block.minecraft." + id;
    }

    /** The id this block was registered under (mods register through DeferredRegister), or null. */
    @javax.annotation.Nullable
    private net.minecraft.resources.ResourceLocation registeredKey() {
        if (!"unregistered".equals(id)) return null;
        try {
            return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override
    public Item asItem() { return item; }

    public void setItem(Item item) { this.item = item; }

    /** Collision of a state; blocks without collision give an empty shape. */
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Any block with collision gets a full cube here, whatever its real shape. Minecraft's
        // default returns the block's own outline shape instead.
        return properties.hasCollisionFlag() ? Shapes.block() : Shapes.empty();
    }

    public boolean isFullCube(BlockState state) { return properties.hasCollisionFlag(); }

    public boolean hasLargeCollisionShape(BlockState state) { return false; }

    public boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !state.isCollisionShapeFullBlock(null, null);
            // Here WATER accepts any source fluid, so a lava source passes and flowing water
            // fails. Minecraft's default asks whether the fluid is tagged as water.
            case WATER -> state.getFluidState().isSource();
        };
    }

    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation key = registeredKey();
        return "Block{" + (key != null ? key : "minecraft:" + id) + "}";
    }
}
