package net.lannefen.bookofdragons.entity.data;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Entity and item ids this mod once shipped misspelled, mapped to their current ids.
 */
public final class RenamedIds {
    private RenamedIds() {}

    /**
     * Keys are the old misspelled paths and values the current ones. Map.of fails at class load on
     * a duplicate key.
     */
    public static final Map<String, String> ENTITIES = Map.of("hiddeous_zippleback", "hideous_zippleback");

    public static final Map<String, String> ITEMS = Map.of(
        "hiddeous_zippleback_spawn_egg", "hideous_zippleback_spawn_egg",
        "hiddeouszippleback_scales", "hideouszippleback_scales");


    /**
     * The namespace is always bookofdragons. Only the path varies.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("bookofdragons", path);
    }
}
