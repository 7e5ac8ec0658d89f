// Stand-in for the host API type net.minecraft.core.BlockPos (skeleton; no registry serves it).
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
