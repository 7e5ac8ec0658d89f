// Stand-in for the host API type net.minecraft.client.renderer.GameRenderer (skeleton; no registry serves it).
package net.minecraft.client.renderer;

public class GameRenderer {
}
