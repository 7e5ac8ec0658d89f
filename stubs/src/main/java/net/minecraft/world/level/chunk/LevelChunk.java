// Stand-in for the host API type net.minecraft.world.level.chunk.LevelChunk (skeleton; no registry serves it).
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
