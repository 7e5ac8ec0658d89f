// Stand-in for the host API type net.minecraft.client.renderer.LevelRenderer (skeleton; no registry serves it).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
