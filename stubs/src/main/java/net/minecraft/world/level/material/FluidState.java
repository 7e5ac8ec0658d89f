// Stand-in for the host API type net.minecraft.world.level.material.FluidState (skeleton; no registry serves it).
package net.minecraft.world.level.material;

public class FluidState {
}
