// Stand-in for the host API type net.minecraft.world.item.AxeItem (skeleton; no registry serves it).
package net.minecraft.world.item;

public class AxeItem {
}
