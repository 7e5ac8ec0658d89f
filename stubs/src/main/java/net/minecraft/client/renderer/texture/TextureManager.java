// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures by location (no GPU).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, n));
        register(location, texture);
        return location;
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // An unregistered location gives null here; the game loads and registers a texture from
        // resources instead.
        return byPath.get(location);
    }

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    /**
     * Binds nothing here, unlike the game.
     */
    public void bindForSetup(ResourceLocation location) {
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
