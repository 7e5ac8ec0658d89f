// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketController: a mod's forced-chunk tickets.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class TicketController {
    /** One ticket: who holds it, for which chunk of which level, and whether it ticks. */
    public record Ticket(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean ticking) {
    }

    private final ResourceLocation id;
    private final Set<Ticket> tickets = new HashSet<>();
    private boolean registered;

    public TicketController(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    void markRegistered() {
        registered = true;
    }

    /** Adds or removes a ticket; true when that changed anything. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) throw new IllegalStateException("Cannot use non-registered ticket controller " + id);
        Ticket ticket = new Ticket(level, owner.immutable(), chunkX, chunkZ, ticking);
        return add ? tickets.add(ticket) : tickets.remove(ticket);
    }

    public Set<Ticket> tickets() {
        return Set.copyOf(tickets);
    }

    public boolean isForced(ServerLevel level, int chunkX, int chunkZ) {
        for (Ticket ticket : tickets) {
            if (ticket.level() == level && ticket.chunkX() == chunkX && ticket.chunkZ() == chunkZ) return true;
        }
        return false;
    }
}
