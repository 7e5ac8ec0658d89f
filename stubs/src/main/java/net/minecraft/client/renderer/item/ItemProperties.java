// Stand-in for the host API type net.minecraft.client.renderer.item.ItemProperties (skeleton; no registry serves it).
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
