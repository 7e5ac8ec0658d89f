// Stand-in for the host API type net.minecraft.world.level.block.ChestBlock (skeleton; no registry serves it).
package net.minecraft.world.level.block;

public class ChestBlock {
}
