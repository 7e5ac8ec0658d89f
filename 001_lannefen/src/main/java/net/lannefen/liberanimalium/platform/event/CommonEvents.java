/*
 * Declares the loader-neutral event hubs that shared code subscribes to and that platform glue
 * fires. Each public static field is an Event typed by its listener interface. Where the listener
 * is a parameterised Consumer, the raw Consumer.class is passed, because a parameterised type has
 * no class literal of its own. Simple payloads use Consumer or Runnable, and the rest use the
 * small functional interfaces declared further down, whose parameters are what the firing side
 * passes in. The registration events hand each listener a sink object to add reload listeners,
 * attributes, spawn placements, trades or pack sources to, rather than asking it to return them.
 */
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
 * Common loader-neutral events. Each is an {@link Event} created for its listener interface.
 */
public final class CommonEvents {
    /**
     * Only static constants live here, so the class is never instantiated.
     */
    private CommonEvents() {}

    // -- tick / lifecycle -------------------------------------------------------------------

    public static final Event<Consumer<MinecraftServer>> SERVER_TICK_END = new Event<>(Consumer.class);
    /**
     * The listener receives the Level rather than the MinecraftServer, unlike the server tick and
     * stopping events on either side of it.
     */
    public static final Event<Consumer<Level>> LEVEL_TICK_END = new Event<>(Consumer.class);
    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPING = new Event<>(Consumer.class);

    // -- entity -----------------------------------------------------------------------------

    public static final Event<EntityJoin> ENTITY_JOIN = new Event<>(EntityJoin.class);
    /**
     * The leave payload carries the entity and level but no disk-load flag, unlike EntityJoin.
     */
    public static final Event<EntityLeave> ENTITY_LEAVE = new Event<>(EntityLeave.class);
    /**
     * A single mounting flag lets one listener type cover both directions instead of two separate
     * events.
     */
    public static final Event<Mount> MOUNT = new Event<>(Mount.class);
    public static final Event<LivingDamaged> LIVING_DAMAGED = new Event<>(LivingDamaged.class);
    public static final Event<LivingDied> LIVING_DIED = new Event<>(LivingDied.class);
    public static final Event<AnimalTamed> ANIMAL_TAMED = new Event<>(AnimalTamed.class);
    public static final Event<AdvancementEarned> ADVANCEMENT_EARNED = new Event<>(AdvancementEarned.class);

    // -- player / session -------------------------------------------------------------------

    public static final Event<Consumer<ServerPlayer>> PLAYER_LOGIN = new Event<>(Consumer.class);
    public static final Event<Consumer<ServerPlayer>> PLAYER_LOGOUT = new Event<>(Consumer.class);
    public static final Event<Consumer<ServerPlayer>> PLAYER_RESPAWN = new Event<>(Consumer.class);

    // -- level / chunk / data ---------------------------------------------------------------

    public static final Event<ChunkChange> CHUNK_LOAD = new Event<>(ChunkChange.class);
    /**
     * Load and unload share the ChunkChange interface, so a listener written for one also fits the
     * other.
     */
    public static final Event<ChunkChange> CHUNK_UNLOAD = new Event<>(ChunkChange.class);
    public static final Event<Consumer<LevelAccessor>> LEVEL_UNLOAD = new Event<>(Consumer.class);
    /**
     * Tag updates carry no payload, so a plain Runnable is the listener type.
     */
    public static final Event<Runnable> TAGS_UPDATED = new Event<>(Runnable.class);
    /**
     * Listeners receive a list of ServerPlayer objects.
     */
    public static final Event<Consumer<List<ServerPlayer>>> DATA_RELOADED = new Event<>(Consumer.class);

    // -- world / block ----------------------------------------------------------------------

    public static final Event<Detonation> EXPLOSION = new Event<>(Detonation.class);
    public static final Event<BlockChange> BLOCK_PLACED = new Event<>(BlockChange.class);
    public static final Event<BlockBroken> BLOCK_BROKEN = new Event<>(BlockBroken.class);
    public static final Event<UseBlock> USE_BLOCK = new Event<>(UseBlock.class);

    // -- commands ---------------------------------------------------------------------------

    public static final Event<CommandRegistration> COMMANDS = new Event<>(CommandRegistration.class);

    // -- loader-neutral registration sinks ---------------------------------------------------

    /** Receives the reload listeners to register. */
    @FunctionalInterface
    public interface ReloadListenerSink {
        /**
         * Called by a RELOAD_LISTENERS subscriber once for each listener it wants registered.
         */
        void addListener(PreparableReloadListener listener);
    }

    public static final Event<Consumer<ReloadListenerSink>> RELOAD_LISTENERS = new Event<>(Consumer.class);

    /**
     * The four sinks below are defined in GameRegistrar, and a subscriber adds entries through the
     * sink it is handed.
     */
    public static final Event<Consumer<GameRegistrar.AttributeSink>> ENTITY_ATTRIBUTES = new Event<>(Consumer.class);
    public static final Event<Consumer<GameRegistrar.SpawnPlacementSink>> SPAWN_PLACEMENTS = new Event<>(Consumer.class);
    public static final Event<Consumer<GameRegistrar.TradeSink>> VILLAGER_TRADES = new Event<>(Consumer.class);
    public static final Event<Consumer<GameRegistrar.PackSourceSink>> PACK_SOURCES = new Event<>(Consumer.class);

    // -- payload definitions ----------------------------------------------------------------

    @FunctionalInterface
    public interface Detonation {
        /**
         * The affected blocks and entities arrive as lists alongside the explosion itself.
         */
        void onDetonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities);
    }

    @FunctionalInterface
    public interface EntityJoin {
        /**
         * loadedFromDisk lets a listener tell a join from saved data apart from any other join.
         */
        void onJoin(Entity entity, Level level, boolean loadedFromDisk);
    }

    @FunctionalInterface
    public interface EntityLeave {
        void onLeave(Entity entity, Level level);
    }

    @FunctionalInterface
    public interface Mount {
        void onMount(Entity rider, Entity vehicle, Level level, boolean mounting);
    }

    @FunctionalInterface
    public interface LivingDamaged {
        /**
         * The amount is passed as a float along with the damage source.
         */
        void onDamaged(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface LivingDied {
        void onDied(LivingEntity entity, DamageSource source);
    }

    @FunctionalInterface
    public interface AnimalTamed {
        void onTamed(Animal animal, Player owner);
    }

    @FunctionalInterface
    public interface AdvancementEarned {
        void onEarned(ServerPlayer player, ResourceLocation advancement);
    }

    @FunctionalInterface
    public interface ChunkChange {
        void onChunk(LevelAccessor level, ChunkAccess chunk);
    }

    @FunctionalInterface
    public interface BlockChange {
        void onBlock(LevelAccessor level, BlockPos pos);
    }

    @FunctionalInterface
    public interface BlockBroken {
        /**
         * Unlike BlockChange, this payload also names the player who broke the block.
         */
        void onBroken(LevelAccessor level, BlockPos pos, Player breaker);
    }

    @FunctionalInterface
    public interface UseBlock {
        /**
         * The hand and hit result describe which hand was used and where the block was hit.
         */
        void onUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit);
    }

    @FunctionalInterface
    public interface CommandRegistration {
        /**
         * A subscriber adds its commands to the dispatcher and can use the build context while
         * building them.
         */
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context);
    }

    // -- legacy data ------------------------------------------------------------------------

    /** Fired when an entity's saved data is loaded. */
    public static final Event<LegacyData> LEGACY_DATA = new Event<>(LegacyData.class);

    @FunctionalInterface
    public interface LegacyData {
        /**
         * The two CompoundTag parameters are passed to the listener alongside the entity whose
         * saved data was loaded.
         */
        void onLoad(Entity entity, CompoundTag forgeCaps, CompoundTag forgeData);
    }
}
