/*
 * Translates NeoForge game events into calls on listener arrays held in CommonEvents. Each static
 * handler reads the event's data and hands it to every listener returned by the matching all()
 * call, in array order. Most handlers only forward. A few filter or reshape first: they drop
 * non-server players, read damage through an armor reduction hook, expose villager trades through
 * a sink, and send part-entity interactions to the parent body. The class keeps no state of its
 * own, since the listener arrays are the shared state.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import java.util.List;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.world.GameRegistrar;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

// Routes NeoForge game events onto CommonEvents.
public final class NeoForgeCommonBridge {
    /**
     * Never instantiated, because the bus calls the static handlers through the class.
     */
    private NeoForgeCommonBridge() {}

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // The Post phase fires after the server tick has run, so listeners see the state the tick
        // produced.
        for (Consumer<MinecraftServer> l : CommonEvents.SERVER_TICK_END.all()) l.accept(event.getServer());
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        for (Consumer<Level> l : CommonEvents.LEVEL_TICK_END.all()) l.accept(event.getLevel());
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        for (Consumer<MinecraftServer> l : CommonEvents.SERVER_STOPPING.all()) l.accept(event.getServer());
    }

    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        // loadedFromDisk lets listeners tell entities read from saved chunks apart from newly
        // added ones.
        for (CommonEvents.EntityJoin l : CommonEvents.ENTITY_JOIN.all()) l.onJoin(event.getEntity(), event.getLevel(), event.loadedFromDisk());
    }

    @SubscribeEvent
    public static void onEntityLeave(final EntityLeaveLevelEvent event) {
        for (CommonEvents.EntityLeave l : CommonEvents.ENTITY_LEAVE.all()) l.onLeave(event.getEntity(), event.getLevel());
    }

    @SubscribeEvent
    public static void onMount(final EntityMountEvent event) {
        // isMounting is true for mounting and false for dismounting, and both cases reach the same
        // listeners.
        for (CommonEvents.Mount l : CommonEvents.MOUNT.all())
            l.onMount(event.getEntityMounting(), event.getEntityBeingMounted(), event.getLevel(), event.isMounting());
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(final LivingIncomingDamageEvent event) {
        // When no listener exists, no modifier is attached, so damage handling is left untouched.
        if (CommonEvents.LIVING_DAMAGED.all().length == 0) return;
        final LivingEntity entity = event.getEntity();
        final DamageSource source = event.getSource();
        // The ARMOR reduction modifier serves only as a hook: it reads the damage held by the
        // container when armor reduction is computed, reports it to the listeners, then returns
        // the reduction unchanged. Entity and source are captured beforehand for the lambda.
        event.addReductionModifier(DamageContainer.Reduction.ARMOR, (dc, reduction) -> {
            final float amount = dc.getNewDamage();
            for (CommonEvents.LivingDamaged l : CommonEvents.LIVING_DAMAGED.all()) l.onDamaged(entity, source, amount);
            return reduction;
        });
    }

    @SubscribeEvent
    public static void onLivingDeath(final LivingDeathEvent event) {
        for (CommonEvents.LivingDied l : CommonEvents.LIVING_DIED.all()) l.onDied(event.getEntity(), event.getSource());
    }

    @SubscribeEvent
    public static void onAnimalTame(final AnimalTameEvent event) {
        for (CommonEvents.AnimalTamed l : CommonEvents.ANIMAL_TAMED.all()) l.onTamed(event.getAnimal(), event.getTamer());
    }

    @SubscribeEvent
    public static void onAdvancementEarned(final AdvancementEvent.AdvancementEarnEvent event) {
        // Only server players are forwarded, and listeners receive the advancement id rather than
        // the holder.
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        for (CommonEvents.AdvancementEarned l : CommonEvents.ADVANCEMENT_EARNED.all()) l.onEarned(player, event.getAdvancement().id());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // Same server-player filter as the advancement handler, and likewise for logout and
        // respawn.
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        for (Consumer<ServerPlayer> l : CommonEvents.PLAYER_LOGIN.all()) l.accept(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        for (Consumer<ServerPlayer> l : CommonEvents.PLAYER_LOGOUT.all()) l.accept(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        for (Consumer<ServerPlayer> l : CommonEvents.PLAYER_RESPAWN.all()) l.accept(player);
    }

    @SubscribeEvent
    public static void onVillagerTrades(final VillagerTradesEvent event) {
        final var profession = event.getType();
        final var trades = event.getTrades();
        // The event fires once per profession. The sink keeps only listings for the current
        // profession and silently drops the rest, so each listener is called once per profession.
        // For example, a listing given level 2 for this profession is appended to this
        // profession's level-2 trade list.
        final GameRegistrar.TradeSink sink = (type, level, listing) -> {
            if (type == profession) trades.get(level).add(listing);
        };
        for (Consumer<GameRegistrar.TradeSink> l : CommonEvents.VILLAGER_TRADES.all()) l.accept(sink);
    }

    @SubscribeEvent
    public static void onChunkLoad(final ChunkEvent.Load event) {
        for (CommonEvents.ChunkChange l : CommonEvents.CHUNK_LOAD.all()) l.onChunk(event.getLevel(), event.getChunk());
    }

    @SubscribeEvent
    public static void onChunkUnload(final ChunkEvent.Unload event) {
        for (CommonEvents.ChunkChange l : CommonEvents.CHUNK_UNLOAD.all()) l.onChunk(event.getLevel(), event.getChunk());
    }

    @SubscribeEvent
    public static void onLevelUnload(final LevelEvent.Unload event) {
        for (Consumer<LevelAccessor> l : CommonEvents.LEVEL_UNLOAD.all()) l.accept(event.getLevel());
    }

    @SubscribeEvent
    public static void onTagsUpdated(final TagsUpdatedEvent event) {
        for (Runnable l : CommonEvents.TAGS_UPDATED.all()) l.run();
    }

    @SubscribeEvent
    public static void onDatapackSync(final OnDatapackSyncEvent event) {
        // Server-wide sync only; a sync for a single player is skipped.
        if (event.getPlayer() != null) return;
        // Listeners receive a fixed, unmodifiable snapshot of the online players rather than the
        // live list.
        final List<ServerPlayer> players = List.copyOf(event.getPlayerList().getPlayers());
        for (Consumer<List<ServerPlayer>> l : CommonEvents.DATA_RELOADED.all()) l.accept(players);
    }

    @SubscribeEvent
    public static void onExplosionDetonate(final ExplosionEvent.Detonate event) {
        // The affected block and entity lists are the event's own lists, passed straight through.
        for (CommonEvents.Detonation l : CommonEvents.EXPLOSION.all())
            l.onDetonate(event.getLevel(), event.getExplosion(), event.getAffectedBlocks(), event.getAffectedEntities());
    }

    @SubscribeEvent
    public static void onBlockPlaced(final BlockEvent.EntityPlaceEvent event) {
        for (CommonEvents.BlockChange l : CommonEvents.BLOCK_PLACED.all()) l.onBlock(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onBlockBroken(final BlockEvent.BreakEvent event) {
        // getPlayer is the player breaking the block.
        for (CommonEvents.BlockBroken l : CommonEvents.BLOCK_BROKEN.all()) l.onBroken(event.getLevel(), event.getPos(), event.getPlayer());
    }

    @SubscribeEvent
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
        // Listeners only observe the click, because the handler neither cancels the event nor sets
        // a result.
        for (CommonEvents.UseBlock l : CommonEvents.USE_BLOCK.all()) l.onUseBlock(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
    }

    // Interactions with a body part are redirected to the part's parent entity.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(final PlayerInteractEvent.EntityInteract event) {
        // HIGHEST priority runs the redirect before other handlers. The parent's interaction
        // result becomes the event's result, and cancelling stops the part itself from being
        // interacted with. A part with no parent passes through unchanged.
        if (event.getTarget() instanceof final FaunaPartEntity part && part.getParent() != null) {
            event.setCancellationResult(event.getEntity().interactOn(part.getParent(), event.getHand()));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(final PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getTarget() instanceof final FaunaPartEntity part && part.getParent() != null) {
            final FaunaBase body = (FaunaBase) part.getParent();
            // onBody converts the hit position reported relative to the part into the position
            // passed on for the body.
            final Vec3 at = part.onBody(event.getLocalPos());
            // The entity-specific interaction hook is re-fired for the body. A non-null result
            // means a handler decided the outcome, and null falls back to the body's own
            // interactAt.
            final InteractionResult result = CommonHooks.onInteractEntityAt(event.getEntity(), body, at, event.getHand());
            event.setCancellationResult(result != null ? result : body.interactAt(event.getEntity(), at, event.getHand()));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        // Each listener registers its commands on the dispatcher, using the build context to
        // resolve registry-backed arguments.
        for (CommonEvents.CommandRegistration l : CommonEvents.COMMANDS.all()) l.register(event.getDispatcher(), event.getBuildContext());
    }

    @SubscribeEvent
    public static void onAddReloadListeners(final AddReloadListenerEvent event) {
        // The method reference adapts the event's addListener into a sink, so listeners add reload
        // listeners without touching the NeoForge event type.
        final CommonEvents.ReloadListenerSink sink = event::addListener;
        for (Consumer<CommonEvents.ReloadListenerSink> l : CommonEvents.RELOAD_LISTENERS.all()) l.accept(sink);
    }
}
