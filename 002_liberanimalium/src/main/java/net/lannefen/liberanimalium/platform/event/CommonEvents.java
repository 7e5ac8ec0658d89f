package net.lannefen.liberanimalium.platform.event;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.world.GameRegistrar;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Common typed bus declarations and their named contracts.
 *
 * <p>Registration payloads for attributes, spawn placements, trades and pack sources are the
 * sinks on {@link GameRegistrar}.
 */
public final class CommonEvents {

    /**
     * Holds only static bus fields, so it is never instantiated.
     */
    private CommonEvents() {}

    // --- Server lifecycle / world ---

    public static final Event<Consumer<MinecraftServer>> SERVER_TICK_END = new Event<>(Consumer.class);

    /** Fires after a level's tick completes. */
    public static final Event<Consumer<Level>> LEVEL_TICK_END = new Event<>(Consumer.class);

    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPING = new Event<>(Consumer.class);

    /** An entity joins a level; {@code loadedFromDisk} is the loader-supplied flag for the join. */
    @FunctionalInterface
    public interface EntityJoin {
        /**
         * The listener returns nothing and receives loadedFromDisk by value, so it can read the flag
         * but cannot change the join through this interface.
         */
        void onJoin(Entity entity, Level level, boolean loadedFromDisk);
    }

    public static final Event<EntityJoin> ENTITY_JOIN = new Event<>(EntityJoin.class);

    /** An entity leaves a level. */
    @FunctionalInterface
    public interface EntityLeave {
        void onLeave(Entity entity, Level level);
    }

    public static final Event<EntityLeave> ENTITY_LEAVE = new Event<>(EntityLeave.class);

    /** A rider starts ({@code mounting} true) or stops ({@code false}) riding {@code mount}. */
    @FunctionalInterface
    public interface Mount {
        /**
         * One interface serves both directions; mounting tells start from stop.
         */
        void onMount(Entity rider, Entity mount, Level level, boolean mounting);
    }

    public static final Event<Mount> MOUNT = new Event<>(Mount.class);

    // --- Entities ---

    /** A living entity was damaged. */
    @FunctionalInterface
    public interface LivingDamaged {
        /**
         * Amount is the damage value the loader supplies with the event.
         */
        void onDamaged(LivingEntity entity, DamageSource damageSource, float amount);
    }

    public static final Event<LivingDamaged> LIVING_DAMAGED = new Event<>(LivingDamaged.class);

    /** A living entity died. */
    @FunctionalInterface
    public interface LivingDied {
        void onDied(LivingEntity entity, DamageSource damageSource);
    }

    public static final Event<LivingDied> LIVING_DIED = new Event<>(LivingDied.class);

    /** A player has tamed an animal. */
    @FunctionalInterface
    public interface AnimalTamed {
        void onTamed(Animal animal, Player owner);
    }

    public static final Event<AnimalTamed> ANIMAL_TAMED = new Event<>(AnimalTamed.class);

    // --- Player advancements ---

    /** A player earned the advancement with the given id. */
    @FunctionalInterface
    public interface AdvancementEarned {
        void onEarned(ServerPlayer player, ResourceLocation id);
    }

    public static final Event<AdvancementEarned> ADVANCEMENT_EARNED = new Event<>(AdvancementEarned.class);

    // --- Players / levels ---

    /** Player lifecycle buses: login, logout and respawn. */
    public static final Event<Consumer<ServerPlayer>> PLAYER_LOGIN = new Event<>(Consumer.class);

    /**
     * Login, logout and respawn share the Consumer<ServerPlayer> shape; only the bus field tells
     * them apart.
     */
    public static final Event<Consumer<ServerPlayer>> PLAYER_LOGOUT = new Event<>(Consumer.class);

    public static final Event<Consumer<ServerPlayer>> PLAYER_RESPAWN = new Event<>(Consumer.class);

    /** A chunk is loaded into ({@link #CHUNK_LOAD}) or unloaded from ({@link #CHUNK_UNLOAD}) a level. */
    @FunctionalInterface
    public interface ChunkChange {
        /**
         * The level is a LevelAccessor, not a Level; a listener needing a Level must check the
         * type and cast.
         */
        void onChunk(LevelAccessor level, ChunkAccess chunk);
    }

    /**
     * Load and unload share ChunkChange; only the bus field tells them apart.
     */
    public static final Event<ChunkChange> CHUNK_LOAD = new Event<>(ChunkChange.class);

    public static final Event<ChunkChange> CHUNK_UNLOAD = new Event<>(ChunkChange.class);

    /** A level is unloaded. */
    public static final Event<Consumer<LevelAccessor>> LEVEL_UNLOAD = new Event<>(Consumer.class);

    /** Tags were updated. */
    public static final Event<Runnable> TAGS_UPDATED = new Event<>(Runnable.class);

    /** Data was reloaded; carries a list of players. */
    public static final Event<Consumer<List<ServerPlayer>>> DATA_RELOADED = new Event<>(Consumer.class);

    // --- Explosions / block edits ---

    /** An explosion with its affected blocks and entities. */
    @FunctionalInterface
    public interface Detonation {
        /**
         * Blocks and entities arrive as two separate lists, together with the explosion itself.
         */
        void onDetonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities);
    }

    public static final Event<Detonation> EXPLOSION = new Event<>(Detonation.class);

    /** A block was placed ({@link #BLOCK_PLACED}) or broken ({@link #BLOCK_BROKEN}) at a position. */
    @FunctionalInterface
    public interface BlockChange {
        /**
         * Only the position is passed, not the block state; a listener must read the state from
         * the level.
         */
        void onBlock(LevelAccessor level, BlockPos pos);
    }

    /**
     * Placed and broken share BlockChange; only the bus field tells them apart.
     */
    public static final Event<BlockChange> BLOCK_PLACED = new Event<>(BlockChange.class);

    public static final Event<BlockChange> BLOCK_BROKEN = new Event<>(BlockChange.class);

    /** A player uses a block. */
    @FunctionalInterface
    public interface UseBlock {
        /**
         * Returns nothing, so a listener cannot consume or cancel the block use through this
         * interface.
         */
        void onUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit);
    }

    public static final Event<UseBlock> USE_BLOCK = new Event<>(UseBlock.class);

    // --- Data / commands / registration ---

    /** Command registration; feature commands never import a loader event. */
    @FunctionalInterface
    public interface CommandRegistration {
        /**
         * The build context is passed alongside the dispatcher for argument types that need
         * registry access.
         */
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context);
    }

    public static final Event<CommandRegistration> COMMANDS = new Event<>(CommandRegistration.class);

    /** Sink for resource-reload listeners. */
    @FunctionalInterface
    public interface ReloadListenerSink {
        /**
         * The common sink uses addListener; the client sink in ClientServices uses
         * registerReloadListener.
         */
        void addListener(PreparableReloadListener listener);
    }

    /** Resource-reload listener registration; see {@link ReloadListenerSink}. */
    public static final Event<Consumer<ReloadListenerSink>> RELOAD_LISTENERS = new Event<>(Consumer.class);

    /** Entity-attribute registration. */
    public static final Event<Consumer<GameRegistrar.AttributeSink>> ENTITY_ATTRIBUTES =
            new Event<>(Consumer.class);

    /** Spawn-placement registration. */
    public static final Event<Consumer<GameRegistrar.SpawnPlacementSink>> SPAWN_PLACEMENTS =
            new Event<>(Consumer.class);

    /** Villager-trade registration. */
    public static final Event<Consumer<GameRegistrar.TradeSink>> VILLAGER_TRADES =
            new Event<>(Consumer.class);

    /** Pack-source registration. */
    public static final Event<Consumer<GameRegistrar.PackSourceSink>> PACK_SOURCES =
            new Event<>(Consumer.class);

    /** Conversion of old entity NBT when an entity is loaded. */
    @FunctionalInterface
    public interface LegacyData {
        /**
         * forgeCaps and forgeData are the saved ForgeCaps and ForgeData compounds.
         */
        void onLoad(Entity entity, CompoundTag forgeCaps, CompoundTag forgeData);
    }

    public static final Event<LegacyData> LEGACY_DATA = new Event<>(LegacyData.class);

}
