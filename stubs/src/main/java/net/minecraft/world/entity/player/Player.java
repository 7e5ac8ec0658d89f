// Stand-in for the host API type net.minecraft.world.entity.player.Player (skeleton; no registry serves it).
package net.minecraft.world.entity.player;

public class Player {
}
