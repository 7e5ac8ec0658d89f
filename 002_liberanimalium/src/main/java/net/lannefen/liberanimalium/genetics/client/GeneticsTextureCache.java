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
import net.lannefen.liberanimalium.render.gpu.SpeciesTextureArrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side texture cache for genetic texture composition.
 * 
 * <p>Caches composited textures keyed by genotype + species + colorimetry + saddle overlay.
 * Reference counting prevents eviction while textures are in use by render layers.</p>
 * 
 * <p>Thread safety: methods that read or modify the cache entries are synchronized.</p>
 */
public class GeneticsTextureCache {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("GeneticsCache");
    
    /** Singleton instance */
    public static final GeneticsTextureCache INSTANCE = new GeneticsTextureCache();
    
    /** Maximum number of cached textures (LRU eviction) */
    private static final int MAX_CACHE_SIZE = 64;
    
    /** Texture compositor for actual composition */
    private final GeneticsTextureCompositor compositor;
    
    /** LRU cache with cache key -> CachedTexture mapping */
    private final Map<String, CachedTexture> cache;
    
    /** Resource locations of textures currently registered by this cache */
    private final Set<ResourceLocation> validTextures = ConcurrentHashMap.newKeySet();
    
    /** Fallback texture for failed compositions */
    private ResourceLocation fallbackTexture;
    
    /**
     * Creates the singleton cache instance.
     */
    private GeneticsTextureCache() {
        this.compositor = new GeneticsTextureCompositor();
        
        // LRU cache using LinkedHashMap with access-order
        this.cache = new LinkedHashMap<String, CachedTexture>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedTexture> eldest) {
                // LinkedHashMap calls this after every put, and at most one entry is removed per
                // call. With access order the eldest is the least recently read or written entry.
                // addRef and releaseRef read through cache.get, so they also move an entry to the
                // recent end.
                if (size() > MAX_CACHE_SIZE) {
                    CachedTexture entry = eldest.getValue();
                    // Don't evict if in use
                    if (entry.isInUse()) {
                        LOGGER.debug("Skipped eviction (in use, refCount={}): {}", 
                            entry.getRefCount(), eldest.getKey());
                        return false;
                    }
                    // Release the texture from Minecraft's texture manager and close the NativeImage
                    entry.closeAndRelease();
                    validTextures.remove(entry.getResourceLocation());
                    LOGGER.debug("Evicted texture: {}", eldest.getKey());
                    return true;
                }
                return false;
            }
        };
    }
    
    /**
     * Gets or composes a texture for the given genotype and species.
     * 
     * <p>If the composed texture is not in cache, it will be composited and cached.</p>
     * 
     * @param genotype The genetic expression
     * @param speciesId Species identifier
     * @param saddleOverlay Saddle overlay texture (null for no saddle)
     * @param paletteDraws Color shuffle probabilities
     * @return ResourceLocation for the composited texture
     */
    public synchronized ResourceLocation getOrCompose(Genotype genotype, 
                                                                  String speciesId, 
                                                                  @Nullable ResourceLocation saddleOverlay,
                                                                  PaletteDraws paletteDraws) {
        // Adult variant. Entering the synchronized five-argument overload from here works because
        // Java monitors are reentrant.
        return getOrCompose(genotype, speciesId, saddleOverlay, paletteDraws, false);
    }

    /**
     * Gets or composes a texture, optionally displaying the baby variant.
     *
     * <p>Baby textures are resolved per layer through {@code BabyArt}.</p>
     *
     * @param genotype The genetic expression
     * @param speciesId Species identifier
     * @param saddleOverlay Saddle overlay texture (null for no saddle)
     * @param paletteDraws Color shuffle probabilities
     * @param young {@code true} for a baby body
     * @return ResourceLocation for the composited texture
     */
    public synchronized ResourceLocation getOrCompose(Genotype genotype,
                                                                  String speciesId,
                                                                  @Nullable ResourceLocation saddleOverlay,
                                                                  PaletteDraws paletteDraws,
                                                                  boolean young) {
        // A null genotype gets the shared fallback; nothing is composed or cached.
        if (genotype == null) {
            return getFallbackTexture();
        }

        String cacheKey = buildCacheKey(genotype, speciesId, saddleOverlay, paletteDraws, young);

        // Check cache
        CachedTexture cached = cache.get(cacheKey);
        // A hit leaves refCount untouched. Pinning is up to the caller, through addRef with the
        // key that buildCacheKey gives for the same arguments.
        if (cached != null) {
            return cached.getResourceLocation();
        }

        // Cache miss - compose texture
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(speciesId);
        NativeImage composited = compositor.compose(genotype, config, speciesId, saddleOverlay, paletteDraws, young);
        
        // Failures are not cached, so every call with this key composes again until one succeeds.
        if (composited == null) {
            LOGGER.warn("Composition failed for {}, using fallback", speciesId);
            return getFallbackTexture();
        }

        // Register texture
        TextureManager textureManager = 
            Minecraft.getInstance().getTextureManager();
        
        DynamicTexture dynamicTexture = 
            new DynamicTexture(composited);
        
        // The location returned by register, not the cache key, is what renderers bind and what
        // closeAndRelease later releases.
        ResourceLocation resourceLocation = 
            textureManager.register("genetics/" + cacheKey, dynamicTexture);

        // Cache the texture
        cache.put(cacheKey, new CachedTexture(dynamicTexture, resourceLocation));
        validTextures.add(resourceLocation);

        LOGGER.debug("Composed and cached texture: {} ({} total in cache)", cacheKey, cache.size());

        return resourceLocation;
    }
    
    /**
     * Gets or composes a nametag skin for the given saddle overlay.
     * 
     * @param baseTexture Base entity texture
     * @param saddleOverlay Saddle overlay texture (null for no saddle)
     * @return ResourceLocation for the nametag texture
     */
    public synchronized ResourceLocation getOrComposeNametagSkin(
            ResourceLocation baseTexture,
            @Nullable ResourceLocation saddleOverlay) {
        
        // Without a saddle nothing is cached. buildNametagCacheKey returns null for this case, and
        // addRef or releaseRef with a null key finds nothing.
        if (saddleOverlay == null) {
            // No saddle - use base texture
            return baseTexture;
        }
        
        // Build cache key for nametag
        String cacheKey = "nametag_" + baseTexture.toString().replace(":", "_").replace("/", "_") + 
            "_saddle_" + saddleOverlay.toString().replace(":", "_").replace("/", "_");

        // Check cache
        CachedTexture cached = cache.get(cacheKey);
        if (cached != null) {
            return cached.getResourceLocation();
        }

        // Compose simple overlay
        NativeImage composited = compositor.composeSimpleOverlay(baseTexture, saddleOverlay);
        
        // Not cached, so the next call tries the composition again.
        if (composited == null) {
            LOGGER.warn("Nametag composition failed, using base texture: {}", baseTexture);
            return baseTexture;
        }

        // Register texture
        TextureManager textureManager = 
            Minecraft.getInstance().getTextureManager();
        
        DynamicTexture dynamicTexture = 
            new DynamicTexture(composited);
        
        ResourceLocation resourceLocation = 
            textureManager.register("genetics/" + cacheKey, dynamicTexture);

        // Cache the texture
        cache.put(cacheKey, new CachedTexture(dynamicTexture, resourceLocation));
        validTextures.add(resourceLocation);

        LOGGER.debug("Composed and cached nametag texture: {} ({} total in cache)", cacheKey, cache.size());

        return resourceLocation;
    }
    
    /**
     * Adds a reference to a cached texture, preventing it from being evicted.
     * 
     * <p>Call this when a texture starts being used for rendering.</p>
     * 
     * @param cacheKey The cache key for the texture
     */
    public synchronized void addRef(String cacheKey) {
        CachedTexture cached = cache.get(cacheKey);
        if (cached != null) {
            cached.addRef();
        }
    }
    
    /**
     * Releases a reference to a cached texture.
     * 
     * <p>Call this when a texture is no longer being used for rendering.
     * The texture may be evicted by LRU if refCount reaches 0.</p>
     * 
     * @param cacheKey The cache key for the texture
     */
    public synchronized void releaseRef(String cacheKey) {
        CachedTexture cached = cache.get(cacheKey);
        if (cached != null) {
            cached.release();
        }
    }
    
    /**
     * Checks whether the given texture is still registered by this cache,
     * i.e. it has not been evicted or cleared since it was composed.
     *
     * @param resourceLocation the texture resource location previously returned by
     *                         {@link #getOrCompose}
     * @return {@code true} if the texture is still registered in the cache
     */
    public boolean isStillValid(ResourceLocation resourceLocation) {
        // Reads only the concurrent set, so no lock is taken.
        return validTextures.contains(resourceLocation);
    }

    /**
     * Builds an invariant cache key for the composited genetics texture.
     * Includes genotype, species, colorimetry, and optional saddle overlay.
     * 
     * @param genotype The genetic expression
     * @param speciesId Species identifier
     * @param saddleOverlay Saddle overlay identifier (null if none)
     * @param paletteDraws Color shuffle probabilities
     * @return invariant cache key
     */
    public String buildCacheKey(Genotype genotype, 
                                String speciesId, 
                                @Nullable ResourceLocation saddleOverlay,
                                PaletteDraws paletteDraws) {
        return buildCacheKey(genotype, speciesId, saddleOverlay, paletteDraws, false);
    }

    /**
     * @param young {@code true} for the baby variant — appends a {@code _young}
     *              segment so baby and adult compositions never share a key.
     */
    public String buildCacheKey(Genotype genotype,
                                String speciesId,
                                @Nullable ResourceLocation saddleOverlay,
                                PaletteDraws paletteDraws,
                                boolean young) {
        // Segments are appended in a fixed order: the base key, then _young, then the saddle with
        // ':' and '/' turned into '_'. Example: base key K, young, saddle minecraft:textures/s.png
        // gives K_young_minecraft_textures_s.png. getOrCompose builds its keys here too, so they
        // match the ones callers pass to addRef.
        String cacheKey = GeneticsNBT.generateCacheKey(genotype, speciesId, paletteDraws);
        if (young) {
            cacheKey = cacheKey + "_young";
        }
        if (saddleOverlay != null) {
            cacheKey = cacheKey + "_" + saddleOverlay.toString().replace(":", "_").replace("/", "_");
        }
        return cacheKey;
    }
    
    /**
     * Builds a cache key for nametag skins.
     * 
     * @param baseTexture Base entity texture
     * @param saddleOverlay Saddle overlay identifier (null if none)
     * @return invariant cache key for nametag, or null without a saddle overlay
     */
    public String buildNametagCacheKey(ResourceLocation baseTexture, 
                                        @Nullable ResourceLocation saddleOverlay) {
        if (saddleOverlay == null) {
            return null;
        }
        return "nametag_" + baseTexture.toString().replace(":", "_").replace("/", "_") + 
            "_saddle_" + saddleOverlay.toString().replace(":", "_").replace("/", "_");
    }
    
    /**
     * Gets the fallback texture for genetics composition failures.
     * 
     * @return ResourceLocation for the genetics fallback texture
     */
    public ResourceLocation getFallbackTexture() {
        // Built lazily without a lock; a race only creates equal locations, which compare by
        // value.
        if (fallbackTexture == null) {
            fallbackTexture = ResourceLocation.fromNamespaceAndPath(
                "liberanimalium", "textures/entity/genetics/fallback.png");
        }
        return fallbackTexture;
    }
    
    /**
     * Force-evicts a specific texture by cache key.
     * 
     * <p>Performs complete cleanup: release from texture manager, close NativeImage.</p>
     * 
     * @param cacheKey The cache key for the texture to evict
     */
    public synchronized void evict(String cacheKey) {
        // Removal by key does not go through removeEldestEntry, so cleanup is done here. An entry
        // is evicted whatever its refCount.
        CachedTexture removed = cache.remove(cacheKey);
        if (removed != null) {
            removed.closeAndRelease();
            validTextures.remove(removed.getResourceLocation());
            LOGGER.debug("Force-evicted texture: {}", cacheKey);
        }
    }
    
    /**
     * Force-evicts a specific texture by genotype and species.
     * 
     * @param genotype The genetic expression
     * @param speciesId Species identifier
     * @param paletteDraws Color shuffle probabilities
     */
    public synchronized void evict(Genotype genotype, String speciesId, PaletteDraws paletteDraws) {
        if (genotype != null) {
            // This key has no _young or saddle segment, so it only matches an adult entry composed
            // without a saddle.
            String cacheKey = GeneticsNBT.generateCacheKey(genotype, speciesId, paletteDraws);
            evict(cacheKey);
        }
    }
    
    /**
     * Clears the entire cache and releases all textures.
     */
    public synchronized void clear() {
        // Each texture is closed before the map is emptied; the loop itself does not modify the
        // map. Reference counts are ignored.
        for (CachedTexture cached : cache.values()) {
            cached.closeAndRelease();
        }
        cache.clear();
        validTextures.clear();
        LOGGER.debug("Cleared genetics texture cache");
    }
    
    /**
     * Gets the current cache size.
     * 
     * @return Number of cached textures
     */
    public int getCacheSize() {
        return cache.size();
    }
    
    /**
     * Represents a cached texture with reference counting.
     * 
     * <p>Reference counting prevents textures from being evicted while still in use by render layers.</p>
     */
    private static class CachedTexture {
        private final DynamicTexture texture;
        private final ResourceLocation resourceLocation;
        /**
         * Only changed through the synchronized addRef and releaseRef of the cache, and read from
         * removeEldestEntry during a synchronized put, so a plain int is enough.
         */
        private int refCount;
        
        public CachedTexture(DynamicTexture texture, 
                            ResourceLocation resourceLocation) {
            this.texture = texture;
            this.resourceLocation = resourceLocation;
            this.refCount = 0;
        }
        
        public ResourceLocation getResourceLocation() {
            return resourceLocation;
        }
        
        /**
         * Increments the reference count.
         */
        public void addRef() {
            refCount++;
        }
        
        /**
         * Decrements the reference count.
         */
        public int release() {
            // Floors at zero: a release without a matching addRef leaves the count at 0.
            if (refCount > 0) {
                refCount--;
            }
            return refCount;
        }
        
        /**
         * Gets the current reference count.
         */
        public int getRefCount() {
            return refCount;
        }
        
        /**
         * Checks if this texture is currently in use.
         */
        public boolean isInUse() {
            return refCount > 0;
        }
        
        /**
         * Closes the texture and releases from texture manager.
         *
         * <p>Also drops this location from the GPU species texture arrays.</p>
         */
        public void closeAndRelease() {
            // Called from eviction, evict and clear, each of which also drops the entry from the
            // map, so an entry is closed once.
            SpeciesTextureArrays.forget(resourceLocation);
            // Close the DynamicTexture (which closes the NativeImage)
            texture.close();
            
            // Release from texture manager
            Minecraft.getInstance().getTextureManager().release(resourceLocation);
        }
    }
}
