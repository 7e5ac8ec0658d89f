// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal", 300);
    public static final TicketType<ChunkPos> FORCED = new TicketType<>("forced", 0);

    private final String name;
    private final long timeout;

    /**
     * Unlike the game's ticket types, no comparator orders the ticket values.
     */
    public TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
