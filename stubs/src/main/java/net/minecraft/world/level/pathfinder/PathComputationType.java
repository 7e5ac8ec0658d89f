// Stand-in for the host API type net.minecraft.world.level.pathfinder.PathComputationType (skeleton; no registry serves it).
package net.minecraft.world.level.pathfinder;

public class PathComputationType {
}
