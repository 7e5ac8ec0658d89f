package net.lannefen.liberanimalium.body.physics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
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
 * Loads each host namespace's {@code fauna/physics.json} physics sheet on
 * resource reload and installs the parsed sheets.
 */
public class PhysicsSheetLoader extends SimplePreparableReloadListener<Map<String, JsonObject>> {

    private static final Logger LOGGER = Logs.get("PhysicsSheetLoader");

    /** The physics-sheet resource path; each host ships its own physics.json. */
    public static final String PATH = "fauna/physics.json";

    /**
     * The raw sheet JSON per host namespace. When a reload cannot build a
     * host's sheet, the sheet installed last time (and its raw JSON) stays in
     * force.
     */
    public static volatile Map<String, String> RAW_JSON = Map.of();

    @Override
    protected Map<String, JsonObject> prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Hosts stay in the order SpeciesAssets.namespaces() returns them.
        Map<String, JsonObject> sheets = new LinkedHashMap<>();
        for (String namespace : SpeciesAssets.namespaces()) {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(namespace, PATH);
            Resource resource = manager.getResource(location).orElse(null);
            // A host without the file is skipped; only a file that exists but cannot be read
            // aborts the reload.
            if (resource == null) continue;
            try (Reader reader = resource.openAsReader()) {
                // Malformed JSON or a non-object root throws an unchecked exception here that is
                // not caught, so it fails the reload with no fallback.
                sheets.put(namespace, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("could not read " + location, e); // file present but unreadable
            }
        }
        if (sheets.isEmpty()) {
            // No host ships the physics sheet; warn so it is seen.
            LOGGER.warn("[Physics] no host ships {} - the physics sheet (looked in {}); no sheet installed",
                    PATH, SpeciesAssets.namespaces());
        }
        return sheets;
    }

    @Override
    protected void apply(Map<String, JsonObject> json, ResourceManager manager, ProfilerFiller profiler) {
        // When nothing was loaded, return before touching anything, so the previous sheets and
        // RAW_JSON stay as they were.
        if (json.isEmpty()) return;
        // Build the WHOLE set first, falling back per file to the sheet that was
        // in force when one will not build.
        Map<String, PhysicsSheet> sheets = new LinkedHashMap<>();
        Map<String, String> raw = new LinkedHashMap<>();
        for (var sheet : json.entrySet()) {
            String host = sheet.getKey();
            try {
                sheets.put(host, PhysicsSheet.parse(sheet.getValue()));
                raw.put(host, sheet.getValue().toString());
            } catch (RuntimeException e) {
                // Falling back needs both the installed sheet and its raw JSON. If either is
                // missing, the error propagates.
                PhysicsSheet lastGood = PhysicsSheet.installed(host);
                String lastRaw = RAW_JSON.get(host);
                if (lastGood == null || lastRaw == null) throw e; // none to keep: the pack cannot load
                LOGGER.error("[Physics] {}'s {} did not load; it keeps the sheet it had: {}", host, PATH, e.getMessage());
                sheets.put(host, lastGood);
                raw.put(host, lastRaw);
            }
        }
        // Nothing is installed until every host has built or fallen back, so a throw above leaves
        // the previous set in force.
        PhysicsSheet.installAll(sheets);
        // This replaces the map wholesale, so a host with no file this reload drops out of
        // RAW_JSON.
        RAW_JSON = Collections.unmodifiableMap(raw);
        LOGGER.debug("[Physics] loaded the physics sheets of {}", sheets.keySet());
    }
}
