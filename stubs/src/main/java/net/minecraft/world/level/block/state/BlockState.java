// Stand-in for the host API type net.minecraft.world.level.block.state.BlockState (skeleton; no registry serves it).
package net.minecraft.world.level.block.state;

public class BlockState {
}
