// Stand-in for the host API type net.minecraft.client.color.item.ItemColor (skeleton; no registry serves it).
package net.minecraft.client.color.item;

public class ItemColor {
}
