// Stand-in for the host API type net.minecraft.client.renderer.texture.AbstractTexture (skeleton; no registry serves it).
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
