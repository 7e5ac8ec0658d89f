// Stand-in for the host API type net.minecraft.client.renderer.texture.DynamicTexture (skeleton; no registry serves it).
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
