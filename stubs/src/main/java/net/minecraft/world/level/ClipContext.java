// Stand-in for the host API type net.minecraft.world.level.ClipContext (skeleton; no registry serves it).
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
