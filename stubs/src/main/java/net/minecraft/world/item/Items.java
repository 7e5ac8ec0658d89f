// Stand-in for the host API type net.minecraft.world.item.Items (skeleton; no registry serves it).
package net.minecraft.world.item;

public class Items {
}
