// Stand-in for the host API type net.minecraft.world.level.pathfinder.PathfindingContext (skeleton; no registry serves it).
package net.minecraft.world.level.pathfinder;

public class PathfindingContext {
}
