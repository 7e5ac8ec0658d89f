package net.lannefen.liberanimalium.genetics.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The loaded {@link SpeciesGeneticsConfig} of each species, keyed by species id. Filled by
 * {@link SpeciesGeneticsJsonLoader} on a data reload and, on a client, by the data-set sync.
 */
public final class SpeciesGeneticsConfigRegistry {

    /** Read from render and network threads while a reload may be filling it. */
    private static final Map<String, SpeciesGeneticsConfig> CONFIGS = new ConcurrentHashMap<>();

    private SpeciesGeneticsConfigRegistry() {
    }

    /** Registers a species' config, replacing any earlier one for the same id. */
    public static void register(String speciesId, SpeciesGeneticsConfig config) {
        CONFIGS.put(speciesId, config);
    }

    /** The species' config, or {@code null} when no genetics file declared it. */
    @Nullable
    public static SpeciesGeneticsConfig getConfig(String speciesId) {
        return CONFIGS.get(speciesId);
    }

    public static boolean has(String speciesId) {
        return CONFIGS.containsKey(speciesId);
    }

    /** Forgets every config. */
    public static void clear() {
        CONFIGS.clear();
    }
}
