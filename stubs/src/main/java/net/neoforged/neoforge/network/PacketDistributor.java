// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads to the server or to players.
package net.neoforged.neoforge.network;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Unlike NeoForge, which sends over the client's connection, this hands each payload to
     * NetworkRegistry, which runs the server handler at once on the calling thread.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Players come from NetworkRegistry.connectedPlayers, which is empty until a client has
        // joined, so nothing goes out before then.
        for (ServerPlayer player : NetworkRegistry.connectedPlayers()) {
            if (player.level() == level) send(player, payload, payloads);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z, double radius,
                                         CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : NetworkRegistry.connectedPlayers()) {
            if (player == excluded || player.level() != level) continue;
            if (player.distanceToSqr(x, y, z) < radius * radius) send(player, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : NetworkRegistry.connectedPlayers()) send(player, payload, payloads);
    }

    // Tracking is approximated as "in the same level": the stand-in has no tracking ranges.
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : NetworkRegistry.connectedPlayers()) {
            if (player != entity && player.level() == entity.level()) send(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : NetworkRegistry.connectedPlayers()) {
            if (player == entity || player.level() == entity.level()) send(player, payload, payloads);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload[] more) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : more) NetworkRegistry.sendToClient(player, p);
    }
}
