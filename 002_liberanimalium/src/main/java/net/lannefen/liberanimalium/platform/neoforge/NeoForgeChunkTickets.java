package net.lannefen.liberanimalium.platform.neoforge;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.platform.world.ChunkTickets;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * NeoForge chunk tickets, over a ticket controller registered on the mod bus.
 */
final class NeoForgeChunkTickets implements ChunkTickets {

    /**
     * Access is guarded by the class lock. Insertion order sets the order in which controllers are
     * registered.
     */
    private static final Map<ResourceLocation, NeoForgeChunkTickets> BY_ID = new LinkedHashMap<>();
    private static boolean handedOver;

    private final TicketController controller;

    private NeoForgeChunkTickets(ResourceLocation controllerId) {
        this.controller = new TicketController(controllerId);
    }

    /**
     * The controller for a ticket set. Its id takes the set's namespace
     * with the fixed path "default", so all sets of a namespace share one
     * controller.
     */
    static synchronized NeoForgeChunkTickets of(ResourceLocation id) {
        // For example, "liberanimalium:anything" maps to controller "liberanimalium:default".
        ResourceLocation controllerId = ResourceLocation.fromNamespaceAndPath(
            id.getNamespace(), "default");
        NeoForgeChunkTickets tickets = BY_ID.get(controllerId);
        if (tickets == null) {
            // A controller made now would never be registered. After hand-over only existing
            // controllers are returned.
            if (handedOver) {
                throw new IllegalStateException("Chunk tickets '" + id + "' asked for after "
                    + "NeoForge took the ticket controllers; ask for them while the mods load");
            }
            tickets = new NeoForgeChunkTickets(controllerId);
            BY_ID.put(controllerId, tickets);
        }
        return tickets;
    }

    /**
     * Hands every controller over. Past this no new controller can be made.
     */
    static synchronized void register(RegisterTicketControllersEvent event) {
        // The flag is set before registering, under the same lock as of, so no controller can be
        // added afterwards and missed.
        handedOver = true;
        for (NeoForgeChunkTickets tickets : BY_ID.values()) {
            event.register(tickets.controller);
        }
    }

    @Override
    public boolean force(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        // The result is NeoForge's own, and add=false releases the ticket.
        return controller.forceChunk(level, owner, chunkX, chunkZ, add, ticking);
    }
}
