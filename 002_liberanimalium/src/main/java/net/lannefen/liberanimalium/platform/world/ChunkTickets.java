/*
 * Interface for chunk force tickets owned by a block position.
 */
package net.lannefen.liberanimalium.platform.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Platform-specific chunk forcing.
 */
public interface ChunkTickets {

    /**
     * add picks adding or removing; ticking requests a ticking ticket.
     */
    boolean force(ServerLevel level, BlockPos owner, int chunkX, int chunkZ,
                  boolean add, boolean ticking);

}
