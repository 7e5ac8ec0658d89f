package net.lannefen.liberanimalium.spawn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads {@code spawn_settings.json} out of each species namespace's resources and installs the
 * parsed settings on every reload. A missing file quietly keeps a host's defaults, a broken one
 * logs a warning and does the same.
 */
public class SpawnSettingsLoader extends SimplePreparableReloadListener<Map<String, JsonObject>> {
    private static final Logger LOGGER = LoggerFactory.getLogger("SpawnSettings");

    /** The file this loader reads out of each species namespace. */
    public static final String PATH = "spawn_settings.json";

    /**
     * This step only reads and parses files. Turning them into settings and installing them happen
     * in apply().
     */
    @Override
    protected Map<String, JsonObject> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<String, JsonObject> files = new LinkedHashMap<>();
        // Only the namespaces SpeciesAssets reports are checked, so a spawn_settings.json in any
        // other namespace is never read.
        for (String host : SpeciesAssets.namespaces()) {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(host, PATH);
            // Only the file from the highest-priority pack is used; files from several packs are
            // not merged.
            Resource resource = manager.getResource(location).orElse(null);
            if (resource == null) continue;
            try (Reader reader = resource.openAsReader()) {
                // A file whose top level is not an object throws here and lands in the catch, and
                // that host is left out of the map.
                files.put(host, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                // Because the exception is passed after the placeholders, SLF4J logs its stack
                // trace too.
                LOGGER.warn("[SpawnSettings] could not read {}; {} keeps the defaults",
                        location, host, e);
            }
        }
        return files;
    }

    @Override
    protected void apply(Map<String, JsonObject> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<String, SpawnSettings> settings = new LinkedHashMap<>();
        files.forEach((host, json) -> settings.put(host, SpawnSettings.parse(json, host)));
        // The whole map is replaced, so a host that loaded on an earlier reload but not on this
        // one falls back to the defaults.
        SpawnSettings.installAll(settings);
        LOGGER.debug("[SpawnSettings] loaded the spawn settings of {}", settings.keySet());
    }
}
