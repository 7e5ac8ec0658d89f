// Stand-in for the host API type net.minecraft.world.level.pathfinder.FlyNodeEvaluator (skeleton; no registry serves it).
package net.minecraft.world.level.pathfinder;

public class FlyNodeEvaluator {
}
