// Stand-in for the host API type net.minecraft.client.renderer.texture.TextureAtlasSprite (skeleton; no registry serves it).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
