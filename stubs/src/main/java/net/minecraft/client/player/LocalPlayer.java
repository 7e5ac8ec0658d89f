// Stand-in for the host API type net.minecraft.client.player.LocalPlayer (skeleton; no registry serves it).
package net.minecraft.client.player;

public class LocalPlayer {
}
