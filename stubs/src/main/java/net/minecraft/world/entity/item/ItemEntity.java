// Stand-in for the host API type net.minecraft.world.entity.item.ItemEntity (skeleton; no registry serves it).
package net.minecraft.world.entity.item;

public class ItemEntity {
}
