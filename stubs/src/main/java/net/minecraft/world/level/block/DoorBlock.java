// Stand-in for the host API type net.minecraft.world.level.block.DoorBlock (skeleton; no registry serves it).
package net.minecraft.world.level.block;

public class DoorBlock {
}
