// Stand-in for the host API type net.minecraft.world.entity.player.Inventory (skeleton; no registry serves it).
package net.minecraft.world.entity.player;

public class Inventory {
}
