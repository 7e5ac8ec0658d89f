// Stand-in for the host API type net.minecraft.world.item.trading.ItemCost (skeleton; no registry serves it).
package net.minecraft.world.item.trading;

public class ItemCost {
}
