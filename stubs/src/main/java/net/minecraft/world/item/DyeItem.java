// Stand-in for the host API type net.minecraft.world.item.DyeItem (skeleton; no registry serves it).
package net.minecraft.world.item;

public class DyeItem {
}
