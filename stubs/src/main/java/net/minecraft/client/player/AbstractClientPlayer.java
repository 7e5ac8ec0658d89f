// Stand-in for the host API type net.minecraft.client.player.AbstractClientPlayer (skeleton; no registry serves it).
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
