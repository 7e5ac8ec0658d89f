// Stand-in for the host API type net.minecraft.world.level.block.CrafterBlock (skeleton; no registry serves it).
package net.minecraft.world.level.block;

public class CrafterBlock {
}
