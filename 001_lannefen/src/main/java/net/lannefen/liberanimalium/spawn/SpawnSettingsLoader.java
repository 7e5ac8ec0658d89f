/*
 * Reads each species namespace's spawn settings file during a resource reload, in two phases:
 * prepare parses the raw JSON objects keyed by namespace, and apply turns them into SpawnSettings
 * and installs them as one map. A namespace with no file or an unreadable one is left out of the
 * map, so SpawnSettings.of falls back to the defaults for it.
 */
package net.lannefen.liberanimalium.spawn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Reads the {@code spawn_settings.json} of every species namespace: a file that
 * cannot be read logs a warning and that species keeps the defaults.
 */
public class SpawnSettingsLoader extends SimplePreparableReloadListener<Map<String, JsonObject>> {

    private static final Logger LOGGER = Logs.get("SpawnSettings");
    public static final String PATH = "spawn_settings.json";

    @Override
    protected Map<String, JsonObject> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<String, JsonObject> files = new LinkedHashMap<>();
        for (String host : SpeciesAssets.namespaces()) {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(host, PATH);
            Resource resource = manager.getResource(location).orElse(null);
            if (resource == null) continue; // no file: the species keeps the defaults
            try (Reader reader = resource.openAsReader()) {
                // getAsJsonObject throws when the top level is not an object, and the
                // RuntimeException catch turns that, like malformed JSON, into a warning instead
                // of failing the reload.
                files.put(host, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                // The exception comes after the placeholders' arguments, so SLF4J logs its stack
                // trace.
                LOGGER.warn("[SpawnSettings] could not read {}; {} keeps the defaults", location, host, e);
            }
        }
        return files;
    }

    @Override
    protected void apply(Map<String, JsonObject> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<String, SpawnSettings> settings = new LinkedHashMap<>();
        files.forEach((host, json) -> settings.put(host, SpawnSettings.parse(json, host)));
        // installAll replaces the whole map, so a species missing from this reload loses any
        // earlier settings.
        SpawnSettings.installAll(settings);
        LOGGER.debug("[SpawnSettings] loaded the spawn settings of {}", settings.keySet());
    }
}
