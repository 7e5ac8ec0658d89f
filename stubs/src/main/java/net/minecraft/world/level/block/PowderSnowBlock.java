// Stand-in for the host API type net.minecraft.world.level.block.PowderSnowBlock (skeleton; no registry serves it).
package net.minecraft.world.level.block;

public class PowderSnowBlock {
}
