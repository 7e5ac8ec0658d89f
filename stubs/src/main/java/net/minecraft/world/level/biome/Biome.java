// Stand-in for the host API type net.minecraft.world.level.biome.Biome (skeleton; no registry serves it).
package net.minecraft.world.level.biome;

public class Biome {
}
