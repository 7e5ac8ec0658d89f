// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: sprites by name (headless: registered by hand).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        // The missing sprite spans the whole 0..1 range here; in the game it is one stitched
        // region within the atlas.
        this.missing = new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath("minecraft", "missingno"), 0f, 1f, 0f, 1f);
    }

    public ResourceLocation location() {
        return location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite == null ? missing : sprite;
    }

    /** Stand-in hook: adds a sprite to the atlas. */
    public void addSprite(TextureAtlasSprite sprite) {
        texturesByName.put(sprite.name(), sprite);
    }
}
