// Stand-in for the host API type net.minecraft.world.item.TooltipFlag (skeleton; no registry serves it).
package net.minecraft.world.item;

public class TooltipFlag {
}
