/*
 * Relays NeoForge game-bus events to the listener arrays in CommonEvents, unpacking each event
 * into plain arguments so listeners never depend on NeoForge types. Most handlers call every
 * listener in order with the same values. A few filter first: the player handlers skip non-server
 * players, and the datapack handler only reports syncs to all players. Damage is reported through
 * an armor-reduction hook rather than directly, and villager trades and reload listeners go
 * through sinks that write back into the event.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.world.GameRegistrar;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.neoforged.bus.api.SubscribeEvent;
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

public final class NeoForgeCommonBridge {

    private NeoForgeCommonBridge() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs on the Post phase, so listeners see the server after this tick's work.
        for (var consumer : CommonEvents.SERVER_TICK_END.all()) consumer.accept(event.getServer());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Post phase as well, so each listener runs after the level has finished its tick.
        for (var consumer : CommonEvents.LEVEL_TICK_END.all()) consumer.accept(event.getLevel());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (var consumer : CommonEvents.SERVER_STOPPING.all()) consumer.accept(event.getServer());
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        for (var listener : CommonEvents.ENTITY_JOIN.all()) {
            // loadedFromDisk tells listeners whether the entity came from saved chunk data rather
            // than being newly added.
            listener.onJoin(event.getEntity(), event.getLevel(), event.loadedFromDisk());
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        for (var listener : CommonEvents.ENTITY_LEAVE.all()) {
            listener.onLeave(event.getEntity(), event.getLevel());
        }
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        for (var listener : CommonEvents.MOUNT.all()) {
            // The same listener list gets both mounting and dismounting; the final boolean is true
            // when mounting.
            listener.onMount(event.getEntityMounting(), event.getEntityBeingMounted(),
                event.getLevel(), event.isMounting());
        }
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Reports the damage at the armor reduction step to listeners; the reduction itself is
        // passed through unchanged.
        if (CommonEvents.LIVING_DAMAGED.all().length == 0) return;
        // Victim and source are captured now because the modifier lambda runs after this handler
        // returns, during the damage calculation.
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // The modifier runs when NeoForge reaches armor reduction for this hit, and getNewDamage
        // gives the damage at that step: if earlier steps cut a hit of 10 to 8, listeners receive
        // 8. Returning value unchanged leaves the armor reduction as it was. The listener array is
        // read again at that time, so it may differ from the emptiness check above.
        event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, value) -> {
            float amount = container.getNewDamage();
            for (var listener : CommonEvents.LIVING_DAMAGED.all()) {
                listener.onDamaged(victim, source, amount);
            }
            return value;
        });
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        for (var listener : CommonEvents.LIVING_DIED.all()) {
            listener.onDied(event.getEntity(), event.getSource());
        }
    }

    @SubscribeEvent
    public static void onAnimalTame(AnimalTameEvent event) {
        for (var listener : CommonEvents.ANIMAL_TAMED.all()) {
            listener.onTamed(event.getAnimal(), event.getTamer());
        }
    }

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        // Advancements are only reported for server players, and the listener gets the
        // advancement's id rather than the holder.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (var listener : CommonEvents.ADVANCEMENT_EARNED.all()) {
            listener.onEarned(player, event.getAdvancement().id());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, logout and respawn share this filter, so a non-server player's event is dropped
        // before any consumer runs.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (var consumer : CommonEvents.PLAYER_LOGIN.all()) consumer.accept(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (var consumer : CommonEvents.PLAYER_LOGOUT.all()) consumer.accept(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (var consumer : CommonEvents.PLAYER_RESPAWN.all()) consumer.accept(player);
    }

    @SubscribeEvent
    public static void onVillagerTrades(VillagerTradesEvent event) {
        // Only listings for this event's profession are added, into the list of their level.
        VillagerProfession profession = event.getType();
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = event.getTrades();
        // The sink writes straight into the event's own map, so accepted listings become part of
        // this profession's trades; a consumer may offer listings for any profession, and the
        // match against this event's profession is by reference.
        GameRegistrar.TradeSink sink = (prof, level, listing) -> {
            if (prof == profession) trades.get(level).add(listing);
        };
        for (var consumer : CommonEvents.VILLAGER_TRADES.all()) consumer.accept(sink);
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        for (var listener : CommonEvents.CHUNK_LOAD.all()) {
            listener.onChunk(event.getLevel(), event.getChunk());
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        for (var listener : CommonEvents.CHUNK_UNLOAD.all()) {
            listener.onChunk(event.getLevel(), event.getChunk());
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        for (var consumer : CommonEvents.LEVEL_UNLOAD.all()) consumer.accept(event.getLevel());
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Nothing from the event is passed on; listeners only learn that tags changed and must
        // read the new tags themselves.
        for (var runnable : CommonEvents.TAGS_UPDATED.all()) runnable.run();
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Only the sync to all players (no single target player) is reported.
        if (event.getPlayer() != null) return;
        // The player list is copied into an unmodifiable snapshot, so listeners cannot change it
        // and later joins or leaves don't alter what they were given.
        List<ServerPlayer> players = List.copyOf(event.getPlayerList().getPlayers());
        for (var consumer : CommonEvents.DATA_RELOADED.all()) consumer.accept(players);
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        for (var listener : CommonEvents.EXPLOSION.all()) {
            listener.onDetonate(event.getLevel(), event.getExplosion(),
                event.getAffectedBlocks(), event.getAffectedEntities());
        }
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only placements made by an entity reach this handler, and listeners get just the level
        // and position, not the placed state.
        for (var listener : CommonEvents.BLOCK_PLACED.all()) {
            listener.onBlock(event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        for (var listener : CommonEvents.BLOCK_BROKEN.all()) {
            listener.onBlock(event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        for (var listener : CommonEvents.USE_BLOCK.all()) {
            // Listeners receive the player, level, hand and hit result but not the event, so they
            // cannot cancel or redirect the interaction.
            listener.onUseBlock(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        for (var reg : CommonEvents.COMMANDS.all()) {
            // Each registrar gets the dispatcher and the build context, which is needed to resolve
            // registry-backed argument types.
            reg.register(event.getDispatcher(), event.getBuildContext());
        }
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // The sink forwards to addListener, so consumers add server data reload listeners without
        // seeing the event.
        CommonEvents.ReloadListenerSink reloadListenerSink = event::addListener;
        for (var consumer : CommonEvents.RELOAD_LISTENERS.all()) {
            consumer.accept(reloadListenerSink);
        }
    }
}
