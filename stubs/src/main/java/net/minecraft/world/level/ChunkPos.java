// Stand-in for the host API type net.minecraft.world.level.ChunkPos (skeleton; no registry serves it).
package net.minecraft.world.level;

public class ChunkPos {
}
