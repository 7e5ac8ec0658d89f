// Stand-in for the host API type net.minecraft.world.level.levelgen.Heightmap (skeleton; no registry serves it).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
