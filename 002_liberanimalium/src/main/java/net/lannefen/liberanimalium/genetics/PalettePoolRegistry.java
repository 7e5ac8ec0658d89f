package net.lannefen.liberanimalium.genetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

/**
 * Global registry of palette pools.
 *
 * <p>Each species has its own set of palette channels, each mapping rarity
 * tiers (common / uncommon / rare / very_rare) to palettes. NO cross-species
 * inheritance whatsoever.
 *
 * <p>In addition to base pools, each (species, channel) pair may have
 * biome-specific override pools. At draw time, {@link #resolve} checks the
 * override list first; if a biome matches, that pool is used instead.
 */
public final class PalettePoolRegistry {

    // ── Static state ──────────────────────────────────────────────────────

    /**
     * {@code BASE_POOLS[speciesId][channelId][tier] = List<Location>}
     */
    private static final Map<String, Map<String, Map<String, List<ResourceLocation>>>> BASE_POOLS = new HashMap<>();

    /**
     * Biome overrides: keyed by species then channel, value is a list of entries.
     * Each entry checks if any of its biome conditions match the current holder.
     */
    private static final Map<String, Map<String, List<BiomeOverride>>> BIOME_OVERRIDES = new HashMap<>();

    /**
     * Mapping of {@code location.toString().hashCode()} back to {@link ResourceLocation}.
     * Lets draws saved by hash in NBT be restored.
     */
    private static final Map<Integer, ResourceLocation> HASH_LOOKUP = new HashMap<>();

    // ── Private constructor ───────────────────────────────────────────────

    private PalettePoolRegistry() {}

    // ── Registration ─────────────────────────────────────────────────────

    /**
     * Registers a base pool for a species and channel.
     *
     * @param speciesId  species path segment
     * @param channelId  channel path segment
     * @param pool       map of tier name → list of locations
     */
    public static void register(String speciesId, String channelId,
                                 Map<String, List<ResourceLocation>> pool) {
        // Ids are lowercased here and in every lookup, so matching ignores case. A second
        // registration for the same pair replaces the earlier pool. The map is kept as given, not
        // copied.
        BASE_POOLS
            .computeIfAbsent(speciesId.toLowerCase(), k -> new HashMap<>())
            .put(channelId.toLowerCase(), pool);
        
        // Map hashes back to textures for NBT restoration.
        for (List<ResourceLocation> list : pool.values()) {
            for (ResourceLocation rl : list) {
                // Hashes from a replaced pool stay in the lookup until clear().
                registerHash(rl);
            }
        }
    }

    /**
     * Registers a biome-specific override pool for a species/channel pair.
     * At draw time this pool is checked BEFORE the base pool.
     *
     * @param speciesId     species path segment
     * @param channelId     channel path segment
     * @param pool          tier→locations map for this override
     * @param specificBiomes set of specific biome ResourceLocations to match
     * @param biomeTags     set of biome TagKeys to match
     */
    public static void registerBiomeOverride(String speciesId, String channelId,
                                              Map<String, List<ResourceLocation>> pool,
                                              Set<ResourceLocation> specificBiomes,
                                              Set<TagKey<Biome>> biomeTags) {
        // Overrides are appended, so resolve tries them in registration order and the first match
        // wins.
        BIOME_OVERRIDES
            .computeIfAbsent(speciesId.toLowerCase(), k -> new HashMap<>())
            .computeIfAbsent(channelId.toLowerCase(),  k -> new ArrayList<>())
            .add(new BiomeOverride(specificBiomes, biomeTags, pool));
        
        for (List<ResourceLocation> list : pool.values()) {
            for (ResourceLocation rl : list) {
                registerHash(rl);
            }
        }
    }

    /**
     * Registers a ResourceLocation into the hash lookup.
     */
    public static void registerHash(ResourceLocation location) {
        if (location != null) {
            // This is the same key PaletteDraws packs into NBT. If two locations share a hash, the
            // later registration replaces the earlier.
            HASH_LOOKUP.put(location.toString().hashCode(), location);
        }
    }

    /**
     * Looks up a ResourceLocation by its hash, or null if unknown.
     * Used to restore palette draws saved by hash.
     */
    public static ResourceLocation getByHash(int hash) {
        // Returns null for any hash not registered since the last clear(); PaletteDraws keeps such
        // entries as unresolved.
        return HASH_LOOKUP.get(hash);
    }

    // ── Resolution ───────────────────────────────────────────────────────

    /**
     * Returns the first matching biome override pool, else the base pool,
     * else an empty map.
     */
    public static Map<String, List<ResourceLocation>> resolve(
            String speciesId, String channelId,
            Holder<Biome> currentBiome) {

        String species = speciesId.toLowerCase();
        String channel = channelId.toLowerCase();

        // A null biome skips overrides and goes straight to the base pool.
        if (currentBiome != null) {
            Map<String, List<BiomeOverride>> speciesOverrides = BIOME_OVERRIDES.get(species);
            if (speciesOverrides != null) {
                List<BiomeOverride> channelOverrides = speciesOverrides.get(channel);
                if (channelOverrides != null) {
                    for (BiomeOverride override : channelOverrides) {
                        if (override.matches(currentBiome)) {
                            // A matching override is used in full, even if some of its tiers are
                            // empty; drawFromPool's fallback then searches only within this pool.
                            return override.pool;
                        }
                    }
                }
            }
        }

        Map<String, Map<String, List<ResourceLocation>>> speciesPools = BASE_POOLS.get(species);
        if (speciesPools != null) {
            Map<String, List<ResourceLocation>> pool = speciesPools.get(channel);
            if (pool != null) {
                return pool;
            }
        }

        // The empty map is immutable; drawFromPool on it returns null.
        return Collections.emptyMap();
    }

    // ── Query helpers ─────────────────────────────────────────────────────

    /**
     * Returns whether pools have been registered for the given species.
     */
    public static boolean hasPools(String speciesId) {
        // Counts base pools only; a species with only biome overrides reports false.
        Map<String, Map<String, List<ResourceLocation>>> speciesPools = BASE_POOLS.get(speciesId.toLowerCase());
        return speciesPools != null && !speciesPools.isEmpty();
    }

    /**
     * Returns the pool map for a given species/channel (without biome filtering), or null.
     */
    public static Map<String, List<ResourceLocation>> getPoolMap(String speciesId, String channelId) {
        String species = speciesId.toLowerCase();
        String channel = channelId.toLowerCase();
        Map<String, Map<String, List<ResourceLocation>>> speciesPools = BASE_POOLS.get(species);
        if (speciesPools != null) {
            // Also null when the species exists but the channel does not.
            return speciesPools.get(channel);
        }
        return null;
    }

    // ── Drawing ───────────────────────────────────────────────────────────

    /**
     * Draws a random palette from a pool at the given tier.
     *
     * <p>If the requested tier is empty, draws from the first non-empty tier
     * in the order very_rare, rare, uncommon, common.
     *
     * @param pool       the raw pool from {@link #resolve}
     * @param tier       the tier to draw from (slot rarity already applied by caller)
     * @param random     RandomSource for palette selection
     * @return the selected palette, or null if all tiers are empty
     */
    public static ResourceLocation drawFromPool(Map<String, List<ResourceLocation>> pool,
                                                 String tier,
                                                 RandomSource random) {
        // First, try the exact tier the caller requested
        List<ResourceLocation> palettes = pool.get(tier);
        // nextInt(size) picks an index uniformly in 0..size-1.
        if (palettes != null && !palettes.isEmpty()) {
            return palettes.get(random.nextInt(palettes.size()));
        }

        // Fallback: first non-empty tier, rarest first
        String[] fallbackOrder = {"very_rare", "rare", "uncommon", "common"};
        // Rarest first: if common is requested and empty, a non-empty very_rare tier is used
        // before uncommon.
        for (String fallback : fallbackOrder) {
            palettes = pool.get(fallback);
            if (palettes != null && !palettes.isEmpty()) {
                return palettes.get(random.nextInt(palettes.size()));
            }
        }

        return null;
    }

    /**
     * Clears all registered pools, overrides and hashes.
     */
    public static void clear() {
        // Clearing the hash lookup means draws loaded before re-registration stay unresolved until
        // their palettes are registered again.
        BASE_POOLS.clear();
        BIOME_OVERRIDES.clear();
        HASH_LOOKUP.clear();
    }

    // ── Inner class: BiomeOverride ────────────────────────────────────────

    /**
     * Stores a biome-specific pool override with matching conditions.
     */
    private static class BiomeOverride {
        /** Specific biome IDs to match (e.g. ResourceLocation for minecraft:snowy_taiga) */
        final Set<ResourceLocation> biomes;
        /** Biome TagKeys to match (e.g. TagKey for #minecraft:is_forest) */
        final Set<TagKey<Biome>> tags;
        final Map<String, List<ResourceLocation>> pool;

        BiomeOverride(Set<ResourceLocation> biomes, Set<TagKey<Biome>> tags,
                      Map<String, List<ResourceLocation>> pool) {
            // Both sets are kept as given and must be non-null, since matches iterates them.
            this.biomes = biomes;
            this.tags   = tags;
            this.pool   = pool;
        }

        /**
         * Returns true if the given biome holder matches any of this override's conditions.
         */
        boolean matches(Holder<Biome> biome) {
            // Check specific biome IDs
            for (ResourceLocation id : this.biomes) {
                // Any single id or tag match is enough; ids are checked before tags.
                if (biome.is(id)) return true;
            }
            // Check biome tags
            for (TagKey<Biome> tag : this.tags) {
                if (biome.is(tag)) return true;
            }
            return false;
        }
    }
}
