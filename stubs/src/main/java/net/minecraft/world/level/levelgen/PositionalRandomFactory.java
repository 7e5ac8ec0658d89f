// Stand-in for the host API type net.minecraft.world.level.levelgen.PositionalRandomFactory (skeleton; no registry serves it).
package net.minecraft.world.level.levelgen;

public class PositionalRandomFactory {
}
