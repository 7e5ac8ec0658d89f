package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Reads every {@code data/<ns>/fauna/species/<id>.json} and hands the
 * gameplay profiles to {@link SpeciesGameplayRegistry}.
 *
 * <p>A file with no {@code body} or {@code identity} block is skipped, as is
 * any file whose id starts with an underscore.
 */
public class SpeciesGameplayLoader extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = Logs.get("SpeciesGameplayLoader");
    private static final Gson GSON = new GsonBuilder().create();

    /** The raw JSON of every loaded species file, keyed by species id. */
    public static final Map<String, String> RAW_JSON = new HashMap<>();

    public SpeciesGameplayLoader() {
        // The directory is resolved under each namespace's data folder, so a file at
        // data/<ns>/fauna/species/wolf.json arrives keyed by its location.
        super(GSON, "fauna/species");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        Map<String, JsonObject> files = new HashMap<>();
        // Cleared before the loop so that species dropped since the last reload do not keep stale
        // raw JSON.
        RAW_JSON.clear();

        for (var entry : SpeciesAssets.byId(objects, "[SpeciesGameplay] species file", LOGGER).entrySet()) {
            String id = entry.getKey();
            // parseAll repeats this underscore rule and the species-file rule, so both filters
            // must keep the same conditions.
            if (id.startsWith("_")) {
                continue;
            }
            // Roots that are not JSON objects are skipped with a warning.
            if (!entry.getValue().getValue().isJsonObject()) {
                LOGGER.warn("[SpeciesGameplay] Skipping species file {}: root is not a JSON object", id);
                continue;
            }
            JsonObject root = GsonHelper.convertToJsonObject(entry.getValue().getValue(), "species file " + id);
            // A species with no body and no identity has no gameplay to load.
            if (!SpeciesGameplayProfile.isSpeciesFile(root)) {
                continue;
            }
            files.put(id, root);
            RAW_JSON.put(id, root.toString());
        }

        // The parsed objects are passed along with the profiles so they can later be looked up by
        // species id.
        SpeciesGameplayRegistry.installAll(SpeciesGameplayProfile.parseAll(files), files);
        LOGGER.debug("[SpeciesGameplay] Loaded {} gameplay profiles", SpeciesGameplayRegistry.size());
    }
}
