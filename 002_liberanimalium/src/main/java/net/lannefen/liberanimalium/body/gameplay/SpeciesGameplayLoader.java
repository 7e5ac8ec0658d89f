package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads species gameplay profiles from data packs at {@code data/<ns>/fauna/species/}.
 * Reloading caches the raw root objects as well.
 */
public class SpeciesGameplayLoader extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("SpeciesGameplayLoader");
    private static final Gson GSON = new GsonBuilder().create();

    /** Raw species JSON cached from the most recent reload, keyed by species id. */
    public static final Map<String, String> RAW_JSON = new HashMap<>();

    public SpeciesGameplayLoader() {
        // Reads every JSON file under data/<ns>/fauna/species/ with a default Gson.
        super(GSON, "fauna/species");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects,
                         ResourceManager manager,
                         ProfilerFiller profiler) {
        // Cleared first so entries for files removed since the last reload do not linger.
        RAW_JSON.clear();

        // First pass — collect roots, doubling as the raw-cache.
        Map<String, JsonObject> files = new java.util.HashMap<>();
        for (var entry : SpeciesAssets.byId(objects, "[SpeciesGameplay] species file", LOGGER).entrySet()) {
            String id = entry.getKey();
            // `_`-prefixed files are not loaded.
            if (id.startsWith("_")) {
                continue;
            }
            // Roots that are not JSON objects are skipped with a warning.
            if (!entry.getValue().getValue().isJsonObject()) {
                LOGGER.warn("[SpeciesGameplay] Skipping species file {}: root is not a JSON object", id);
                continue;
            }
            JsonObject root = GsonHelper.convertToJsonObject(entry.getValue().getValue(),
                    "species file " + id);
            // Files without a species declaration are skipped.
            if (!SpeciesGameplayProfile.isSpeciesFile(root)) {
                continue;
            }
            files.put(id, root);
            // Keys keep their original case here, while the registry lowercases its keys.
            RAW_JSON.put(id, root.toString());
        }

        // Second pass — parse the declarations and install them.
        SpeciesGameplayRegistry.installAll(SpeciesGameplayProfile.parseAll(files), files);

        // Counts only profiles that parsed. Files that failed in parseAll are left out, so this
        // can be below the number of species files.
        LOGGER.debug("[SpeciesGameplay] Loaded {} gameplay profiles", SpeciesGameplayRegistry.size());
    }
}
