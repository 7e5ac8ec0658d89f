// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what this project calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> byUuid = new LinkedHashMap<>();
    private final Map<UUID, Integer> opLevels = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Joins a player: it enters its level and the list. */
    public void placeNewPlayer(ServerPlayer player) {
        byUuid.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        byUuid.remove(player.getUUID());
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(new ArrayList<>(byUuid.values())); }

    public ServerPlayer getPlayer(UUID uuid) { return byUuid.get(uuid); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : byUuid.values()) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return byUuid.size(); }

    public String[] getPlayerNamesArray() {
        return byUuid.values().stream().map(ServerPlayer::getScoreboardName).toArray(String[]::new);
    }

    public void op(ServerPlayer player, int level) { opLevels.put(player.getUUID(), level); }

    public void deop(ServerPlayer player) { opLevels.remove(player.getUUID()); }

    public boolean isOp(ServerPlayer player) { return opLevels.containsKey(player.getUUID()); }

    public int getPermissionLevel(ServerPlayer player) { return opLevels.getOrDefault(player.getUUID(), 0); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : byUuid.values()) p.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Object packet) {
        for (ServerPlayer p : byUuid.values()) if (p.connection != null) p.connection.send(packet);
    }

    public void broadcastAll(Object packet, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        for (ServerPlayer p : byUuid.values()) {
            if (p.level().dimension() == dimension && p.connection != null) p.connection.send(packet);
        }
    }

    public List<ServerPlayer> getPlayersIn(ServerLevel level) { return level.players(); }
}
