// Stand-in for the host API type net.minecraft.world.item.DyeColor (skeleton; no registry serves it).
package net.minecraft.world.item;

public class DyeColor {
}
