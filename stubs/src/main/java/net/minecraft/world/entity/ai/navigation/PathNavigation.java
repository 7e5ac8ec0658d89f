// Stand-in for the host API type net.minecraft.world.entity.ai.navigation.PathNavigation (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
