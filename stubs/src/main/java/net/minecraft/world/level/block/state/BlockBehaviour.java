// Stand-in for the host API type net.minecraft.world.level.block.state.BlockBehaviour (skeleton; no registry serves it).
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class Properties {
    }
}
