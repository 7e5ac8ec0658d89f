// Stand-in for the host API type net.minecraft.world.inventory.Slot (skeleton; no registry serves it).
package net.minecraft.world.inventory;

public class Slot {
}
