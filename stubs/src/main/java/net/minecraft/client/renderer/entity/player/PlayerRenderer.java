// Stand-in for the host API type net.minecraft.client.renderer.entity.player.PlayerRenderer (skeleton; no registry serves it).
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
