// Stand-in for the host API type net.minecraft.world.level.chunk.ChunkAccess (skeleton; no registry serves it).
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
