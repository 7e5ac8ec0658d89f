// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what this project calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Every chunk of the flat world is always loaded (and generated when first asked for); tickets are only counted. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, Integer> tickets = new HashMap<>();
    /** The chunk each player was last in, so its surroundings are loaded again only when it moves to another. */
    private final Map<java.util.UUID, Long> playerChunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() { return level; }

    /** As the game does, the chunks within view distance of each player are loaded (first generated) when the player enters a chunk. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
        int r = level.getServer() == null ? 12 : level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            if (Long.valueOf(at.toLong()).equals(playerChunks.put(player.getUUID(), at.toLong()))) continue;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) level.getChunk(at.x + dx, at.z + dz);
        }
    }

    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }

    public boolean hasChunk(int x, int z) { return true; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.merge(pos.toLong(), 1, Integer::sum);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfPresent(pos.toLong(), (k, n) -> n > 1 ? n - 1 : null);
    }

    public int ticketCount(ChunkPos pos) { return tickets.getOrDefault(pos.toLong(), 0); }

    /** Sends to every player in the level (all of them track everything here), the entity itself included. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player.connection != null) player.connection.send(packet);
        }
    }

    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.connection != null) player.connection.send(packet);
        }
    }
}
