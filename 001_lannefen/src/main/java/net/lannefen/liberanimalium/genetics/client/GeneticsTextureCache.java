package net.lannefen.liberanimalium.genetics.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.genetics.GeneticsNBT;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.gpu.SpeciesTextureArrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class GeneticsTextureCache {
    private static final Logger LOGGER = Logs.get("GeneticsCache");
    public static final GeneticsTextureCache INSTANCE = new GeneticsTextureCache();
    
    /**
     * This is a soft limit. Entries that are in use or arriving are never evicted, so the map can
     * grow past it.
     */
    private static final int MAX_CACHE_SIZE = 64;
    
    private final GeneticsTextureCompositor compositor;
    private final Map<String, CachedTexture> cache;
    private final Set<ResourceLocation> validTextures = ConcurrentHashMap.newKeySet();
    private ResourceLocation fallbackTexture;

    // The entry currently being put into the cache. The access-ordered cache's
    // removeEldestEntry can fire while the entry is still being put(); without this
    // guard it would evict a not-yet-returned, refCount-0 texture and release it, leaving the
    // caller pointing at a released texture. Only touched under the class lock, so a simple
    // field suffices.
    @Nullable private CachedTexture arriving;
    
    private GeneticsTextureCache() {
        this.compositor = new GeneticsTextureCompositor();
        // accessOrder=true makes get() move an entry to the tail, so iteration runs
        // least-recently-used first. removeEldestEntry is called after every put.
        this.cache = new LinkedHashMap<String, CachedTexture>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedTexture> eldest) {
                // Checked after the new entry is in, so at 65 entries one unpinned entry is
                // closed, bringing the size back to 64.
                if (size() > MAX_CACHE_SIZE) {
                    // Release the actual GPU texture, not just the map entry. Never evict an
                    // entry that is in active use (refCount > 0) or the one being registered:
                    // holders of its ResourceLocation must keep seeing it valid with live pixels.
                    // If everything is pinned, let the cache grow rather than destroy a visible
                    // texture.
                    CacheEviction.evictOldestFree(this,
                            t -> t.isInUse() || t == arriving,
                            target -> {
                                target.closeAndRelease();
                                validTextures.remove(target.getResourceLocation());
                            });
                }
                // Always false. The callback has already removed its victim through the iterator,
                // and returning true would also drop the eldest entry unclosed, even if it is
                // pinned.
                return false;
            }
        };
    }
    
    /**
     * Generates fully processed textures: base + palette recolor + saddle overlay.
     * Use this for rendering full mobs.
     */
    public synchronized ResourceLocation getOrCompose(Genotype genotype, String speciesId, @Nullable ResourceLocation saddleOverlay, PaletteDraws paletteDraws) {
        // A null genotype gets the shared fallback, which is never cached or released.
        if (genotype == null) {
            return getFallbackTexture();
        }

        String cacheKey = buildCacheKey(genotype, speciesId, saddleOverlay, paletteDraws);
        // The get also marks the entry as most recently used.
        CachedTexture cached = cache.get(cacheKey);
        if (cached != null) {
            return cached.getResourceLocation();
        }

        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(speciesId);
        NativeImage composedImage = compositor.compose(genotype, config, speciesId, saddleOverlay, paletteDraws);

        // Failures are not cached, so the next call composes again.
        if (composedImage == null) {
            LOGGER.warn("Composition failed for {}, using fallback", speciesId);
            return getFallbackTexture();
        }

        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        DynamicTexture dynamicTexture = new DynamicTexture(composedImage);
        ResourceLocation resourceLocation = textureManager.register("genetics/" + cacheKey, dynamicTexture);
        // Stored before returning, so isStillValid already holds for the returned location.
        store(cacheKey, new CachedTexture(dynamicTexture, resourceLocation));

        LOGGER.debug("Composed and cached texture: {} ({} total in cache)", cacheKey, cache.size());
        return resourceLocation;
    }
    
    /**
     * Alpha-blends the saddle/equipment overlay onto an already finished base texture,
     * without palette recoloring. Returns the base texture unchanged when there is no overlay.
     */
    public synchronized ResourceLocation getOrComposeNametagSkin(ResourceLocation baseTexture, @Nullable ResourceLocation saddleOverlay) {
        if (saddleOverlay == null) {
            return baseTexture;
        }
        
        // Must match buildNametagCacheKey. ':' and '/' become '_', so "minecraft:textures/a.png"
        // turns into "minecraft_textures_a.png".
        String cacheKey = "nametag_" + baseTexture.toString().replace(":", "_").replace("/", "_")
            + "_saddle_" + saddleOverlay.toString().replace(":", "_").replace("/", "_");
        CachedTexture cached = cache.get(cacheKey);
        if (cached != null) {
            return cached.getResourceLocation();
        }

        NativeImage composedImage = compositor.composeSimpleOverlay(baseTexture, saddleOverlay);

        if (composedImage == null) {
            LOGGER.warn("Nametag composition failed, using base texture: {}", baseTexture);
            return baseTexture;
        }

        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        DynamicTexture dynamicTexture = new DynamicTexture(composedImage);
        ResourceLocation resourceLocation = textureManager.register("genetics/" + cacheKey, dynamicTexture);
        store(cacheKey, new CachedTexture(dynamicTexture, resourceLocation));

        LOGGER.debug("Composed and cached nametag texture: {} ({} total in cache)", cacheKey, cache.size());
        return resourceLocation;
    }

    /**
     * Registers {@code entry} in the cache, guarding it against eviction for the duration of
     * the put (see {@link #arriving}). Caller must hold the class lock.
     */
    private void store(String cacheKey, CachedTexture entry) {
        validTextures.add(entry.getResourceLocation());
        arriving = entry;
        try {
            cache.put(cacheKey, entry);
        } finally {
            // Cleared in finally, so a failed put cannot leave an entry permanently shielded from
            // eviction.
            arriving = null;
        }
    }
    
    /**
     * A positive count shields an entry from LRU eviction only; evict and clear still close it.
     * Unknown keys are ignored.
     */
    public synchronized void addRef(String cacheKey) {
        CachedTexture cached = cache.get(cacheKey);
        if (cached != null) {
            cached.addRef();
        }
    }
    
    /**
     * Unknown keys are ignored, and the count never goes below zero.
     */
    public synchronized void releaseRef(String cacheKey) {
        CachedTexture cached = cache.get(cacheKey);
        if (cached != null) {
            cached.release();
        }
    }
    
    /**
     * Not synchronized. It reads the concurrent set, so any thread can check without the class
     * lock. A location stops being valid once its entry is closed.
     */
    public boolean isStillValid(ResourceLocation resourceLocation) {
        return validTextures.contains(resourceLocation);
    }
    
    public String buildCacheKey(Genotype genotype, String speciesId, @Nullable ResourceLocation saddleOverlay, PaletteDraws paletteDraws) {
        String cacheKey = GeneticsNBT.generateCacheKey(genotype, speciesId, paletteDraws);
        if (saddleOverlay != null) {
            // Uses the same escaping as the nametag key.
            cacheKey += "_" + saddleOverlay.toString().replace(":", "_").replace("/", "_");
        }
        return cacheKey;
    }
    
    public String buildNametagCacheKey(ResourceLocation baseTexture, @Nullable ResourceLocation saddleOverlay) {
        // Null when there is no overlay, since getOrComposeNametagSkin then returns the base
        // texture without caching it.
        if (saddleOverlay == null) return null;
        return "nametag_" + baseTexture.toString().replace(":", "_").replace("/", "_")
            + "_saddle_" + saddleOverlay.toString().replace(":", "_").replace("/", "_");
    }
    
    /**
     * A static asset kept outside the cache; clear() and evict() never release it.
     */
    public ResourceLocation getFallbackTexture() {
        if (fallbackTexture == null) {
            fallbackTexture = ResourceLocation.fromNamespaceAndPath(
                "faunaengine",
                "textures/entity/genetics/fallback.png");
        }
        return fallbackTexture;
    }
    
    /**
     * Ignores the reference count, so an entry still in use is closed as well.
     */
    public synchronized void evict(String cacheKey) {
        CachedTexture removed = cache.remove(cacheKey);
        if (removed != null) {
            removed.closeAndRelease();
            validTextures.remove(removed.getResourceLocation());
            LOGGER.debug("Force-evicted texture: {}", cacheKey);
        }
    }
    
    public synchronized void evict(Genotype genotype, String speciesId, PaletteDraws paletteDraws) {
        if (genotype != null) {
            // The key carries no saddle suffix, so only the entry composed without an overlay is
            // removed.
            String cacheKey = GeneticsNBT.generateCacheKey(genotype, speciesId, paletteDraws);
            evict(cacheKey);
        }
    }
    
    public synchronized void clear() {
        // Closes every entry, in use or not. The map is cleared only after the loop, because
        // closing does not modify it.
        for (CachedTexture cached : cache.values()) {
            cached.closeAndRelease();
        }
        cache.clear();
        validTextures.clear();
        LOGGER.debug("Cleared genetics texture cache");
    }
    
    public int getCacheSize() {
        return cache.size();
    }
    
    /**
     * Owns one cached compose result. The {@link DynamicTexture} is a GPU texture registered
     * against the ResourceLocation, so it must be closed and released when evicted or it leaks.
     * {@link #closeAndRelease} does both.
     */
    private static class CachedTexture {
        private final DynamicTexture texture;
        private final ResourceLocation resourceLocation;
        /**
         * Only changed while the outer cache's lock is held.
         */
        private int refCount;
        
        public CachedTexture(DynamicTexture texture, ResourceLocation resourceLocation) {
            this.texture = texture;
            this.resourceLocation = resourceLocation;
            this.refCount = 0;
        }
        
        public ResourceLocation getResourceLocation() {
            return resourceLocation;
        }
        
        public void addRef() {
            refCount++;
        }
        
        public int release() {
            if (refCount > 0) {
                refCount--;
            }
            return refCount;
        }
        
        public int getRefCount() {
            return refCount;
        }
        
        public boolean isInUse() {
            return refCount > 0;
        }

        /**
         * Frees the GPU texture: drops its species-array slot first, then closes the backing
         * {@link DynamicTexture} and releases it from the texture manager.
         */
        public void closeAndRelease() {
            // Performs no reference-count check; callers drop the location from validTextures
            // alongside this call.
            SpeciesTextureArrays.forget(resourceLocation);
            texture.close();
            Minecraft.getInstance().getTextureManager().release(resourceLocation);
        }
    }
}
