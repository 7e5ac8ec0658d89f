// Stand-in for the host API type net.minecraft.world.ContainerListener (skeleton; no registry serves it).
package net.minecraft.world;

public interface ContainerListener {
}
