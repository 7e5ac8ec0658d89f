/*
 * Registers two player event handlers that send the player's client their discovery record and a
 * snapshot of their tamed dragons. Both handlers take the same two steps in the same order. The
 * discovery message goes out only when DiscoveryStore has data for that player. The tamed-dragon
 * list is built from DragonRegistryData and goes out whenever the player has a server.
 */
package net.lannefen.bookofdragons.datagen.data;

import java.util.List;
import java.util.stream.Collectors;

import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.entity.data.BondingThreshold;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.SyncDiscoveryDataMessage;
import net.lannefen.bookofdragons.network.message.SyncTamedDragonsMessage;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Syncs the player's dragon discovery data and tamed dragons to the client
 * on respawn and on login.
 */
public class DragonDiscoveryProvider {

    /**
     * No login or respawn sync is sent until this has been called.
     */
    public static void init() {
        CommonEvents.PLAYER_RESPAWN.register(DragonDiscoveryProvider::onPlayerRespawn);
        CommonEvents.PLAYER_LOGIN.register(DragonDiscoveryProvider::onPlayerLogin);
    }

    public static void onPlayerRespawn(ServerPlayer serverPlayer) {
        DiscoveryStore.get(serverPlayer).ifPresent(data ->
            ControlNetwork.sendToPlayer(new SyncDiscoveryDataMessage(data), serverPlayer));
        syncTamedDragons(serverPlayer);
    }

    public static void onPlayerLogin(ServerPlayer serverPlayer) {
        DiscoveryStore.get(serverPlayer).ifPresent(data ->
            ControlNetwork.sendToPlayer(new SyncDiscoveryDataMessage(data), serverPlayer));
        syncTamedDragons(serverPlayer);
    }

    /** Sends the player's registered dragons to their client. */
    public static void syncTamedDragons(ServerPlayer serverPlayer) {
        // With no server there is no registry to read, so nothing is sent, not even an empty list.
        MinecraftServer server = serverPlayer.getServer();
        if (server == null) return;

        // Affection becomes two flags checked against the two thresholds. For example, affection
        // at BONDED but below MAX_BONDING gives bonded true and max false. Only X and Z of the
        // last known position are sent. getDragonsByOwner returns a copy, so this stream never
        // touches the registry's own lists.
        List<SyncTamedDragonsMessage.TamedDragonRecord> records = DragonRegistryData.get(server)
                .getDragonsByOwner(serverPlayer.getUUID()).stream()
                .map(e -> new SyncTamedDragonsMessage.TamedDragonRecord(
                        e.getDragonUUID(),
                        e.getCustomName(),
                        e.getAffection() >= BondingThreshold.BONDED,
                        e.getAffection() >= BondingThreshold.MAX_BONDING,
                        e.getLastKnownPos().getX(),
                        e.getLastKnownPos().getZ(),
                        e.getType().name(),
                        e.getAffection(),
                        e.getTamedAt()))
                .collect(Collectors.toList());
        // Sent even when the owner has no registered dragons, in which case the record list is
        // empty.
        ControlNetwork.sendToPlayer(new SyncTamedDragonsMessage(records), serverPlayer);
    }
}
