// Stand-in for the host API type net.minecraft.world.item.BlockItem (skeleton; no registry serves it).
package net.minecraft.world.item;

public class BlockItem {
}
