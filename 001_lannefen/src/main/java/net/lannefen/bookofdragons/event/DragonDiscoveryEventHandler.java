package net.lannefen.bookofdragons.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lannefen.bookofdragons.advancement.DragonMilestones;
import net.lannefen.bookofdragons.discovery.DiscoveryManager;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.discovery.EncounterDetectionSystem;
import net.lannefen.bookofdragons.discovery.Witness;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.BondingThreshold;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.chassis.FaunaTick;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Listens for dragon events and updates discovery/encounter data.
 * Monitors dragon tick, death, taming, bonding, and entity lifecycle events.
 */
public class DragonDiscoveryEventHandler {

    // Track last check time per player per dragon to avoid tick spam
    // Key: playerUUID, Value: Map of dragonUUID -> last check tick
    private static final Map<UUID, Map<UUID, Long>> encounterCheckTimestamps = new HashMap<>();
    /**
     * At 20 game ticks per second this is one second; a pair checked at tick 100 is skipped until
     * tick 120.
     */
    private static final long CHECK_COOLDOWN = 20; // Check every 1 second to avoid spam

    public static void init() {
        // Monitor dragon tick to detect encounters
        FaunaTick.LIVING.register(DragonDiscoveryEventHandler::onLivingTick);
        // Record dragons killed by players
        CommonEvents.LIVING_DIED.register(DragonDiscoveryEventHandler::onLivingDeath);
        // Monitor dragon taming
        CommonEvents.ANIMAL_TAMED.register(DragonDiscoveryEventHandler::onAnimalTame);
        // Entity lifecycle events for cleanup
        CommonEvents.ENTITY_LEAVE.register(DragonDiscoveryEventHandler::onEntityLeave);
        CommonEvents.PLAYER_LOGOUT.register(DragonDiscoveryEventHandler::onPlayerLeave);
    }

    /**
     * Monitor living tick to detect dragon encounters for discovery tracking.
     * Runs the rate-limited encounter check for every player in the dragon's level.
     * Only handles {@link DragonBase} instances on the server.
     */
    public static void onLivingTick(LivingEntity entity) {
        // The timestamp map is static and shared, so only the server side may write to it.
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof DragonBase dragon)) return;

        // This runs on every living tick of every dragon, so the work grows with dragons times
        // players; the cooldown below keeps that down.
        Level level = entity.level();
        // Check all players in the level for an encounter with the dragon
        for (Player player : level.players()) {
            if (player instanceof ServerPlayer serverPlayer) {
                checkEncounterForPlayer(serverPlayer, dragon);
            }
        }
    }

    /**
     * Check if a player has encountered a dragon and update discovery state.
     * Uses rate-limiting to prevent tick spam (checks every CHECK_COOLDOWN ticks).
     * Also catches up on the tamed and bonded milestones.
     */
    private static void checkEncounterForPlayer(ServerPlayer player, DragonBase dragon) {
        UUID playerUUID = player.getUUID();
        UUID dragonUUID = dragon.getUUID();
        long currentTime = player.level().getGameTime();

        // Get or create player's check history
        Map<UUID, Long> playerChecks = encounterCheckTimestamps.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Check if we've already verified this recently
        Long lastCheck = playerChecks.get(dragonUUID);
        // A null entry means this player has never been checked against this dragon, so the check
        // runs at once. Example: last 100, now 119 gives 19 < 20 and skips; now 120 runs.
        if (lastCheck != null && currentTime - lastCheck < CHECK_COOLDOWN) {
            return;
        }

        // Update check time
        playerChecks.put(dragonUUID, currentTime);

        // MILESTONE: Tamed — detect when player owns a dragon
        if (dragon.isTame() && playerUUID.equals(dragon.getOwnerUUID())) {
            // With no discovery data for the player, orElse(true) counts the type as already
            // tamed, so no milestone is granted.
            boolean alreadyTamed = DiscoveryStore.get(player)
                    .map(d -> d.hasTamed(dragon.getDragonType()))
                    .orElse(true); // default to true to avoid unnecessary checks
            if (!alreadyTamed) {
                onDragonTamed(player, dragon);
            }
        }

        // MILESTONE: Bonded — detect when bond level reaches 900+
        if (dragon.isTame() && playerUUID.equals(dragon.getOwnerUUID()) && dragon.getBond(playerUUID) >= BondingThreshold.BONDED) {
            boolean alreadyBonded = DiscoveryStore.get(player)
                    .map(d -> d.isBonded(dragon.getDragonType()))
                    .orElse(true); // default to true to avoid unnecessary checks
            if (!alreadyBonded) {
                onDragonBonded(player, dragon);
            }
        }

        // Check if encounter should be marked based on proactive detection
        if (EncounterDetectionSystem.shouldMarkEncountered(player, dragon)) {
            DragonType dragonType = EncounterDetectionSystem.getDragonType(dragon);
            DiscoveryManager.markEncountered(player, dragonType);

            // Track the specific morph as seen (encountered in the world)
            ResourceLocation variant = dragon.variantId();
            // Only non-null variants are recorded, keyed by their string form.
            if (variant != null) DiscoveryManager.markVariantSeen(player, variant.toString());

            // Learn what the player witnessed the dragon doing, if it is in sight
            String seen = Witness.seen(dragon);
            // Learning needs both a witnessed behaviour and line of sight; marking the encounter
            // above needs neither.
            if (seen != null && player.hasLineOfSight(dragon)) DiscoveryManager.learn(player, dragonType, seen);

        }
    }

    /**
     * A dragon died — if a player got the kill, record it.
     */
    public static void onLivingDeath(LivingEntity living, DamageSource source) {
        if (living.level().isClientSide() || !(living instanceof DragonBase dragon)) return;
        // getEntity is the causing entity, so kills by a player's projectile also count; kills
        // with no player cause are ignored.
        if (source.getEntity() instanceof ServerPlayer killer) {
            DragonType dragonType = EncounterDetectionSystem.getDragonType(dragon);
            DiscoveryManager.markKilled(killer, dragonType);
        }
    }

    /**
     * Monitor animal tame event.
     * We only handle {@link DragonBase} instances.
     */
    public static void onAnimalTame(Animal animal, Player player) {
        if (!(animal instanceof DragonBase dragon)) return;
        if (player.level().isClientSide()) return;

        // An explicit tame is recorded at once instead of waiting for the tick catch-up.
        onDragonTamed(player, dragon);
    }

    /**
     * Called when a dragon is explicitly tamed by a player.
     * Triggers the "Tamed" milestone.
     */
    public static void onDragonTamed(Player player, DragonBase dragon) {
        if (player.level().isClientSide()) return;

        DragonType dragonType = EncounterDetectionSystem.getDragonType(dragon);
        DiscoveryManager.markTamed(player, dragonType);
        DragonMilestones.reach(player, "tamed", dragonType);
    }

    /**
     * Called when a dragon's bond level reaches the threshold for "Bonded" milestone.
     */
    public static void onDragonBonded(ServerPlayer player, DragonBase dragon) {
        // No client check here; the ServerPlayer parameter already confines calls to the server.
        DragonType dragonType = EncounterDetectionSystem.getDragonType(dragon);
        DiscoveryManager.markBonded(player, dragonType);
        DragonMilestones.reach(player, "bonded", dragonType);
    }

    /** Remove a dragon from every tracker (called when it leaves the level). */
    public static void forgetDragon(UUID dragonUUID) {
        // Each online player's map is scanned, so the cost grows with tracked players.
        for (Map<UUID, Long> checks : encounterCheckTimestamps.values()) {
            checks.remove(dragonUUID);
        }
    }

    /** Cleanup when entities leave the world — drop their check history. */
    public static void onEntityLeave(Entity entity, Level level) {
        if (level.isClientSide()) return;
        if (entity instanceof DragonBase dragon) {
            forgetDragon(dragon.getUUID());
        }
    }

    /**
     * Cleanup when player logs out.
     */
    public static void onPlayerLeave(Player player) {
        cleanupPlayerData(player.getUUID());
    }

    /**
     * Cleanup check history when player leaves — drop their rate-limit map.
     */
    public static void cleanupPlayerData(UUID playerUUID) {
        // A player who is still ticking gets a fresh empty map through computeIfAbsent on the next
        // check.
        encounterCheckTimestamps.remove(playerUUID);
    }
}
