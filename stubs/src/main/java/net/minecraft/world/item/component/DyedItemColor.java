// Stand-in for the host API type net.minecraft.world.item.component.DyedItemColor (skeleton; no registry serves it).
package net.minecraft.world.item.component;

public class DyedItemColor {
}
