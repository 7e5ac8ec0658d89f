/*
 * Rebuilds the species voice tables each time the JSON resources under fauna/sounds are reloaded.
 * The parent listener reads those files and passes them to apply, which empties both the registry
 * and RAW_JSON, groups the files by species, parses each into a FaunaSoundTable, registers it and
 * keeps its text. A species whose file fails to parse is logged and skipped, so it holds no table
 * and lookups for it get the empty table.
 */
package net.lannefen.liberanimalium.sound;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the per-species voice tables from {@code fauna/sounds}.
 *
 * <p>The parsed tables are published through {@link FaunaSoundRegistry#of(String)}.
 * {@link #RAW_JSON} also keeps each loaded table's JSON as text.
 */
public class FaunaSoundLoader extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FaunaSoundLoader");
    private static final Gson GSON = new Gson();

    /** species id → the table's JSON as text. */
    public static final Map<String, String> RAW_JSON = new HashMap<>();

    public FaunaSoundLoader() {
        super(GSON, "fauna/sounds");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        // Both stores are cleared first so that a species dropped from the resources keeps no
        // stale table.
        RAW_JSON.clear();
        FaunaSoundRegistry.clear();

        var bySpecies = net.lannefen.liberanimalium.body.SpeciesAssets.byId(files, "[Sounds] voice table", LOGGER);
        for (var entry : bySpecies.entrySet()) {
            String species = entry.getKey();
            if (species.startsWith("_")) continue; // underscore-prefixed entries are not species
            try {
                JsonObject root = GsonHelper.convertToJsonObject(entry.getValue().getValue(), "voice table");
                FaunaSoundRegistry.register(species, FaunaSoundTable.parse(root));
                RAW_JSON.put(species, root.toString());
            } catch (Exception e) {
                // A bad file costs only its own species; the loop goes on with the rest.
                LOGGER.error("[Sounds] {} failed to parse: {}", entry.getValue().getKey(), e.getMessage());
            }
        }

        LOGGER.debug("[Sounds] loaded {} species voice table(s)", RAW_JSON.size());
    }
}
