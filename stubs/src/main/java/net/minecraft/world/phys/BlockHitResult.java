// Stand-in for the host API type net.minecraft.world.phys.BlockHitResult (skeleton; no registry serves it).
package net.minecraft.world.phys;

public class BlockHitResult {
}
