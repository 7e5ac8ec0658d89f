// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    public float getFriction() { return properties.friction; }

    /** The outline shape (what the player aims at and what most checks use). */
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        if (properties.isAirFlag()) return net.minecraft.world.phys.shapes.Shapes.empty();
        // Minecraft's default outline is a full block, and collision follows the outline; here the
        // outline is taken from the collision shape, with a full block when that is empty.
        net.minecraft.world.phys.shapes.VoxelShape collision = state.getBlock().getCollisionShape(state, level, pos);
        return collision.isEmpty() ? net.minecraft.world.phys.shapes.Shapes.block() : collision;
    }

    /** Whether the block may stay at pos (placement is refused, and updateShape may remove it, when not). */
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        return true;
    }

    /** A neighbour (in direction) changed; returns the state this block should now have. */
    protected BlockState updateShape(BlockState state, net.minecraft.core.Direction direction, BlockState neighborState,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighborPos) {
        return state;
    }

    /** Whether placing with this context may replace the block. */
    protected boolean canBeReplaced(BlockState state, net.minecraft.world.item.context.BlockPlaceContext context) {
        return state.canBeReplaced() && (context.getItemInHand().isEmpty()
                || !(context.getItemInHand().getItem() instanceof net.minecraft.world.item.BlockItem bi && bi.getBlock() == state.getBlock()));
    }

    /** A right click on the block with an item in hand; PASS_TO_DEFAULT_BLOCK_INTERACTION goes on to useWithoutItem. */
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** A right click on the block that the held item did not take. */
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** On the server, this state at pos is being replaced by newState (its block entity is still there). */
    protected void onRemove(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState newState, boolean movedByPiston) {
    }

    public float getSpeedFactor() { return properties.speedFactor; }

    public float getExplosionResistance() { return properties.explosionResistance; }

    public boolean hasDynamicShape() { return properties.dynamicShape; }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean dynamicShape;
        boolean ignitedByLava;
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        SoundType soundType = SoundType.STONE;
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        Fluid fluid;

        public boolean hasCollisionFlag() { return hasCollision; }
        public boolean canOccludeFlag() { return canOcclude; }
        public boolean isAirFlag() { return isAir; }
        public boolean replaceableFlag() { return replaceable; }
        public Fluid fluidType() { return fluid; }
        public MapColor mapColorValue() { return mapColor; }
        public SoundType soundTypeValue() { return soundType; }
        public ToIntFunction<BlockState> lightEmissionFn() { return lightEmission; }
        public float destroyTimeValue() { return destroyTime; }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties src = block.properties, p = new Properties();
            p.hasCollision = src.hasCollision; p.canOcclude = src.canOcclude; p.isAir = src.isAir;
            p.replaceable = src.replaceable; p.dynamicShape = src.dynamicShape; p.ignitedByLava = src.ignitedByLava;
            p.destroyTime = src.destroyTime; p.explosionResistance = src.explosionResistance;
            p.friction = src.friction; p.speedFactor = src.speedFactor; p.soundType = src.soundType;
            p.mapColor = src.mapColor; p.lightEmission = src.lightEmission; p.fluid = src.fluid;
            return p;
        }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties instabreak() { return strength(0.0F); }

        public Properties strength(float destroy, float resistance) {
            destroyTime = destroy;
            explosionResistance = Math.max(0.0F, resistance);
            return this;
        }

        public Properties strength(float both) { return strength(both, both); }

        public Properties sound(SoundType type) { soundType = type; return this; }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }

        public Properties friction(float f) { friction = f; return this; }

        public Properties speedFactor(float f) { speedFactor = f; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties air() { isAir = true; return this; }

        public Properties dynamicShape() { dynamicShape = true; return this; }

        public Properties ignitedByLava() { ignitedByLava = true; return this; }

        /**
         * Minecraft's liquid() takes no fluid and only flags the block as liquid; this stub stores
         * the given fluid.
         */
        public Properties liquid(Fluid f) { fluid = f; return this; }

        /**
         * Ignored here; in Minecraft this makes the block drop nothing unless mined with the right
         * tool.
         */
        public Properties requiresCorrectToolForDrops() { return this; }

        /**
         * Ignored here; in Minecraft this makes the block receive random ticks.
         */
        public Properties randomTicks() { return this; }
    }
}
