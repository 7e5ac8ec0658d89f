package net.lannefen.bookofdragons.discovery;

import net.lannefen.bookofdragons.advancement.DragonMilestones;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.DiscoveryLevelUpdateMessage;
import net.lannefen.bookofdragons.network.message.SyncDiscoveryDataMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Every mutator returns early on the client. The ServerPlayer casts rely on any server-side Player
 * being a ServerPlayer.
 */
public class DiscoveryManager {

    /**
     * Mark a dragon as encountered by the player
     */
    public static void markEncountered(Player player, DragonType dragonType) {
        if (player.level().isClientSide()) {
            return;
        }

        DiscoveryStore.get(player).ifPresent(data -> {
            // A repeat encounter changes nothing, and no message or milestone is re-sent.
            if (!data.hasEncountered(dragonType)) {
                data.markEncountered(dragonType);

                // Sends only this species' four flags, not the whole record.
                syncToClient((ServerPlayer) player, dragonType, data);

                // Only an encounter reaches a milestone here; kill, tame and bond reach none in
                // this class.
                DragonMilestones.reach(player, "met", dragonType);
            }
        });
    }

    /**
     * Mark a dragon as killed by the player
     */
    public static void markKilled(Player player, DragonType dragonType) {
        if (player.level().isClientSide()) {
            return;
        }

        DiscoveryStore.get(player).ifPresent(data -> {
            if (!data.hasKilled(dragonType)) {
                data.markKilled(dragonType);

                syncToClient((ServerPlayer) player, dragonType, data);
            }
        });
    }

    /**
     * Mark a dragon as tamed by the player
     */
    public static void markTamed(Player player, DragonType dragonType) {
        if (player.level().isClientSide()) {
            return;
        }

        DiscoveryStore.get(player).ifPresent(data -> {
            if (!data.hasTamed(dragonType)) {
                data.markTamed(dragonType);

                syncToClient((ServerPlayer) player, dragonType, data);
            }
        });
    }

    /**
     * Mark a dragon as bonded by the player; only a tamed species can be bonded.
     */
    public static void markBonded(Player player, DragonType dragonType) {
        if (player.level().isClientSide()) {
            return;
        }

        DiscoveryStore.get(player).ifPresent(data -> {
            // A bond on an untamed species is dropped silently, not deferred.
            if (!data.isBonded(dragonType) && data.hasTamed(dragonType)) {
                data.markBonded(dragonType);

                syncToClient((ServerPlayer) player, dragonType, data);
            }
        });
    }

    /**
     * Record that the player has seen a creature variant, syncing the book when
     * the variant is new.
     */
    public static void markVariantSeen(Player player, String variant) {
        if (player.level().isClientSide()) {
            return;
        }

        DiscoveryStore.get(player).ifPresent(data -> {
            // Syncs the whole record, and reaches the milestone without a species, only when the
            // variant was newly recorded.
            if (data.markVariantSeen(variant)) {
                ControlNetwork.sendToPlayer(new SyncDiscoveryDataMessage(data), (ServerPlayer) player);
                DragonMilestones.reach(player, "variant", (DragonType) null);
            }
        });
    }

    /**
     * Send the player's current discovery flags for one species.
     */
    private static void syncToClient(ServerPlayer player, DragonType dragonType, DragonDiscoveryData data) {
        DiscoveryLevelUpdateMessage message = new DiscoveryLevelUpdateMessage(
            dragonType,
            data.hasEncountered(dragonType),
            data.hasKilled(dragonType),
            data.hasTamed(dragonType),
            data.isBonded(dragonType)
        );
        ControlNetwork.sendToPlayer(message, player);
    }

    /**
     * Record a lore fact the player has learned about a species.
     */
    public static void learn(Player player, DragonType dragonType, String fact) {
        if (player.level().isClientSide()) {
            return;
        }

        // Only facts the species' lore still lists are kept.
        String kept = Lore.kept(dragonType.getSerializedName(), fact);
        if (!Lore.all(dragonType.getSerializedName()).contains(kept)) {
            return;
        }

        DiscoveryStore.get(player).ifPresent(data -> {
            // Syncs and checks milestones only when learn reports a change.
            if (data.learn(dragonType, kept)) {
                ControlNetwork.sendToPlayer(new SyncDiscoveryDataMessage(data), (ServerPlayer) player);
                DragonMilestones.wrote(player, data, dragonType);
            }
        });
    }

    /**
     * Get the discovery level for a player and dragon type
     */
    public static DiscoveryLevel getDiscoveryLevel(Player player, DragonType dragonType) {
        // There is no side check here; a missing record reads as UNDISCOVERED.
        return DiscoveryStore.get(player)
            .map(data -> data.getDiscoveryLevel(dragonType))
            .orElse(DiscoveryLevel.UNDISCOVERED);
    }

    /**
     * Get the display portrait variant for a player and dragon type
     */
    public static PortraitVariant getDisplayPortrait(Player player, DragonType dragonType) {
        return DiscoveryStore.get(player)
            .map(data -> data.getDisplayPortrait(dragonType))
            .orElse(PortraitVariant.UNDISCOVERED);
    }
}
