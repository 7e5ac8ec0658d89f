// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    /**
     * Only seven of Minecraft's biome keys are declared here.
     */
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> SWAMP = key("swamp");
    public static final ResourceKey<Biome> MANGROVE_SWAMP = key("mangrove_swamp");

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }

    // Stand-in table of the vanilla overworld biomes: temperature, whether it rains, and the biome tags it is in.
    private static final String[][] TABLE = {
            {"plains", "0.8", "y", ""}, {"sunflower_plains", "0.8", "y", ""}, {"snowy_plains", "0.0", "y", ""},
            {"forest", "0.7", "y", "is_forest"}, {"flower_forest", "0.7", "y", "is_forest"}, {"birch_forest", "0.6", "y", "is_forest"},
            {"old_growth_birch_forest", "0.6", "y", "is_forest"}, {"dark_forest", "0.7", "y", "is_forest"},
            {"taiga", "0.25", "y", "is_forest,is_taiga"}, {"snowy_taiga", "-0.5", "y", "is_forest,is_taiga"},
            {"old_growth_pine_taiga", "0.3", "y", "is_forest,is_taiga"}, {"old_growth_spruce_taiga", "0.25", "y", "is_forest,is_taiga"},
            {"grove", "-0.2", "y", "is_forest,is_mountain"}, {"meadow", "0.5", "y", "is_mountain"}, {"cherry_grove", "0.5", "y", "is_mountain"},
            {"snowy_slopes", "-0.3", "y", "is_mountain"}, {"jagged_peaks", "-0.7", "y", "is_mountain"},
            {"frozen_peaks", "-0.7", "y", "is_mountain"}, {"stony_peaks", "1.0", "y", "is_mountain"},
            {"windswept_hills", "0.2", "y", "is_hill"}, {"windswept_forest", "0.2", "y", "is_hill,is_forest"},
            {"windswept_gravelly_hills", "0.2", "y", "is_hill"}, {"jungle", "0.95", "y", "is_jungle"},
            {"sparse_jungle", "0.95", "y", "is_jungle"}, {"bamboo_jungle", "0.95", "y", "is_jungle"},
            {"desert", "2.0", "n", ""}, {"savanna", "2.0", "n", "is_savanna"}, {"savanna_plateau", "2.0", "n", "is_savanna"},
            {"badlands", "2.0", "n", "is_badlands"}, {"eroded_badlands", "2.0", "n", "is_badlands"},
            {"wooded_badlands", "2.0", "n", "is_badlands"}, {"swamp", "0.8", "y", ""}, {"mangrove_swamp", "0.8", "y", ""},
            {"beach", "0.8", "y", "is_beach"}, {"snowy_beach", "0.05", "y", "is_beach"}, {"stony_shore", "0.2", "y", ""},
            {"river", "0.5", "y", "is_river"}, {"frozen_river", "0.0", "y", "is_river"}, {"ocean", "0.5", "y", "is_ocean"},
            {"deep_ocean", "0.5", "y", "is_ocean,is_deep_ocean"}, {"warm_ocean", "0.5", "y", "is_ocean"},
            {"cold_ocean", "0.5", "y", "is_ocean"}, {"frozen_ocean", "0.0", "y", "is_ocean"}, {"mushroom_fields", "0.9", "y", ""},
    };

    private static final java.util.Map<ResourceKey<Biome>, net.minecraft.core.Holder.Reference<Biome>> HOLDERS = new java.util.LinkedHashMap<>();

    /** Stand-in helper: the keyed holder of a vanilla biome (registered in the biome registry, with its tags), or null. */
    @javax.annotation.Nullable
    public static synchronized net.minecraft.core.Holder.Reference<Biome> holder(ResourceKey<Biome> key) {
        // Fills HOLDERS once, on the first call. It registers every table row the registry lacks
        // and binds is_overworld plus that row's tags. Minecraft loads biomes and their tags from
        // data packs, not from a fixed table.
        if (HOLDERS.isEmpty()) {
            net.minecraft.core.Registry<Biome> registry = net.minecraft.core.RegistryAccess.builtIn().registryOrThrow(Registries.BIOME);
            for (String[] row : TABLE) {
                ResourceKey<Biome> k = key(row[0]);
                net.minecraft.core.Holder.Reference<Biome> h = registry.containsKey(k.location())
                        ? registry.getHolder(k).orElseThrow()
                        : net.minecraft.core.Registry.registerForHolder(registry, k, new Biome(Float.parseFloat(row[1]), row[2].equals("y")));
                java.util.List<net.minecraft.tags.TagKey<Biome>> tags = new java.util.ArrayList<>();
                tags.add(net.minecraft.tags.TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_overworld")));
                for (String t : row[3].split(",")) if (!t.isEmpty()) tags.add(net.minecraft.tags.TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(t)));
                h.bindTags(tags);
                HOLDERS.put(k, h);
            }
        }
        return HOLDERS.get(key);
    }

    /** Stand-in helper: the vanilla biome ids the table knows. */
    public static java.util.List<String> knownIds() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String[] row : TABLE) out.add("minecraft:" + row[0]);
        return out;
    }
}
