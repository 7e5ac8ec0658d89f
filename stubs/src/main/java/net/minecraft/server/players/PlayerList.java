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
        player.getAdvancements().registerListeners(server.getAdvancements());
    }

    public void remove(ServerPlayer player) {
        byUuid.remove(player.getUUID());
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * The player comes back (after death, or from the End when keepAll): a new ServerPlayer with the same id and name at its
     * respawn point (or the level's spawn), keeping its inventory when keepAll or the keepInventory rule says so; posts
     * PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAll) {
        return respawn(old, keepAll, p -> {});
    }

    /** As respawn(old, keepAll); connected runs once the new player is in the level, before PlayerRespawnEvent (the client gets it first). */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAll, java.util.function.Consumer<ServerPlayer> connected) {
        byUuid.remove(old.getUUID());
        old.serverLevel().removePlayerImmediately(old, Entity.RemovalReason.DISCARDED);
        net.minecraft.server.level.ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (level == null) level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getUUID(), old.getScoreboardName());
        if (keepAll || server.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) fresh.getInventory().setItem(i, old.getInventory().getItem(i).copy());
        }
        fresh.getAdvancements().awarded().addAll(old.getAdvancements().awarded());
        fresh.getAdvancements().registerListeners(server.getAdvancements());
        fresh.setRespawnPosition(old.getRespawnDimension(), old.getRespawnPosition(), 0.0F, true, false);
        fresh.setGameMode(old.gameMode());
        net.minecraft.core.BlockPos at = old.getRespawnPosition() != null ? old.getRespawnPosition() : level.getSharedSpawnPos();
        fresh.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        // NeoForge's restoreFrom: attachments marked copyOnDeath (all serializable ones when keepAll), then PlayerEvent.Clone.
        net.neoforged.neoforge.attachment.AttachmentHolder.copyAttachments(old, fresh, server.registryAccess(), !keepAll);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(fresh, old, !keepAll));
        byUuid.put(fresh.getUUID(), fresh);
        level.addNewPlayer(fresh);
        connected.accept(fresh);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(fresh, keepAll));
        return fresh;
    }

    private int viewDistance = 12;
    private int simulationDistance = 12;

    /** Chunk radius sent to clients (the integrated server's default 12). */
    public int getViewDistance() { return viewDistance; }

    public void setViewDistance(int chunks) { viewDistance = chunks; }

    /** Chunk radius around players in which entities tick (default 12). */
    public int getSimulationDistance() { return simulationDistance; }

    public void setSimulationDistance(int chunks) { simulationDistance = chunks; }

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
