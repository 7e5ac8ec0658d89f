// Stand-in for the host API type net.minecraft.world.level.PathNavigationRegion (skeleton; no registry serves it).
package net.minecraft.world.level;

public class PathNavigationRegion {
}
