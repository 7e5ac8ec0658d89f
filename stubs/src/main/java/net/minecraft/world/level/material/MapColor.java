// Stand-in for the host API type net.minecraft.world.level.material.MapColor (skeleton; no registry serves it).
package net.minecraft.world.level.material;

public class MapColor {
}
