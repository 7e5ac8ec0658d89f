/*
 * Wires every synced data set of the mod into DataSync by pairing each channel id with a supplier
 * of raw files as name-to-text and an installer that rebuilds parsed data from a received map of
 * the same shape. Only raw text crosses the wire; each installer reparses it with Gson and hands
 * the result to the matching registry, loader or manager. Installers parse file by file, so one
 * unreadable file is logged or dropped while the others still install. Species, variants and
 * spawns keep their files keyed by ResourceLocation and go through byName on the way out and parse
 * on the way in.
 */
package net.lannefen.liberanimalium.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayLoader;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.grip.GripRules;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.physics.PhysicsSheetLoader;
import net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition;
import net.lannefen.liberanimalium.chassis.component.ranged.data.FaunaAttackManager;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.lannefen.liberanimalium.genetics.LinkRuleRegistry;
import net.lannefen.liberanimalium.genetics.PalettePoolRegistry;
import net.lannefen.liberanimalium.genetics.PaletteTaxonomyRegistry;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsJsonLoader;
import net.lannefen.liberanimalium.render.nametag.NametagLooks;
import net.lannefen.liberanimalium.sound.FaunaSoundLoader;
import net.lannefen.liberanimalium.sound.FaunaSoundRegistry;
import net.lannefen.liberanimalium.sound.FaunaSoundTable;
import net.lannefen.liberanimalium.spawn.SpawnRules;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;

/**
 * Every data channel the mod owns, registered in one place with {@link DataSync}.
 * Each channel pairs a source of raw files with an install of the parsed result on the client.
 */
public final class LibraryDataSets {

    /**
     * Shared logger for parse failures reported by the installers below.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private LibraryDataSets() {}

    /**
     * Each call binds one channel id to its supplier and installer. Genetics builds its map with
     * geneticsRaw, three channels re-key ResourceLocation maps with byName, and the rest pass
     * their loader's raw map straight through.
     */
    public static void register() {
        DataSync.register("genetics",         LibraryDataSets::geneticsRaw, LibraryDataSets::installGenetics);
        DataSync.register("physics",          () -> PhysicsSheetLoader.RAW_JSON, LibraryDataSets::installPhysics);
        DataSync.register("gameplay",         () -> SpeciesGameplayLoader.RAW_JSON, LibraryDataSets::installGameplay);
        DataSync.register("sounds",           () -> FaunaSoundLoader.RAW_JSON, LibraryDataSets::installSounds);
        DataSync.register("melee",            () -> FaunaAttackManager.RAW_JSON, LibraryDataSets::installMelee);
        DataSync.register("species",          () -> byName(SpeciesProfiles.rawJson()),
                files -> SpeciesProfiles.install(parse(files, "species file")));
        DataSync.register("variants",         () -> byName(CreatureVariants.rawJson()),
                files -> CreatureVariants.install(parse(files, "variant file")));
        DataSync.register("spawns",           () -> byName(SpawnRules.rawJson()),
                files -> SpawnRules.install(parse(files, "spawn file")));
        DataSync.register("grip_rules",       GripRules::raw, LibraryDataSets::installGripRules);
    }

    // ==== genetics ====

    /**
     * The raw layer files, keyed {@code namespace:species}; each value is that species' layer objects
     * wrapped into one JSON array so a single parse walks every layer.
     */
    static Map<String, String> geneticsRaw() {
        // A LinkedHashMap keeps the loader's iteration order in the synced map.
        Map<String, String> files = new LinkedHashMap<>();
        for (Map.Entry<String, SpeciesGeneticsJsonLoader.RawLayers> species : SpeciesGeneticsJsonLoader.RAW_JSON_LAYERS.entrySet()) {
            // Example: an entry keyed fox whose namespace is ns and whose layer texts are {"a":1}
            // and {"b":2} becomes key ns:fox with value [{"a":1},{"b":2}], which installGenetics
            // splits back apart.
            files.put(species.getValue().namespace() + ":" + species.getKey(),
                    "[" + String.join(",", species.getValue().json()) + "]");
        }
        return files;
    }

    private static void installGenetics(Map<String, String> files) {
        // A fresh build each time: stale keys cannot linger.
        NametagLooks.clear();
        SpeciesGeneticsConfigRegistry.clear();
        LinkRuleRegistry.clear();
        PaletteTaxonomyRegistry.clear();
        PalettePoolRegistry.clear();

        for (Map.Entry<String, String> file : files.entrySet()) {
            // Splits at the first colon, so ns:fox gives namespace ns and species fox; any later
            // colons stay in the species id.
            int colon = file.getKey().indexOf(':');
            String namespace = file.getKey().substring(0, colon);
            String speciesId = file.getKey().substring(colon + 1);

            // One builder per species collects every layer, and it is registered even when no
            // layer loads.
            SpeciesGeneticsConfig.Builder builder = SpeciesGeneticsConfig.builder(speciesId);

            JsonArray layers;
            try {
                layers = JsonParser.parseString(file.getValue()).getAsJsonArray();
            } catch (RuntimeException e) {
                // Text that is not a JSON array counts as zero layers, so the species is still
                // registered with an unlayered config.
                layers = new JsonArray();
            }

            for (JsonElement layer : layers) {
                try {
                    // One layer is one object, applied into the same builder in order.
                    JsonObject root = GsonHelper.convertToJsonObject(layer, "species config");
                    SpeciesGeneticsJsonLoader.parseSpeciesConfigInto(namespace, speciesId, root, builder);
                    // Link rules and the palette taxonomy are handed over per layer, outside the
                    // builder.
                    SpeciesGeneticsJsonLoader.registerLinkRules(namespace, speciesId, root);
                    // The taxonomy block is optional; a layer without it skips this step.
                    if (root.has("palette_taxonomy")) {
                        JsonObject taxonomy = GsonHelper.getAsJsonObject(root, "palette_taxonomy");
                        SpeciesGeneticsJsonLoader.parsePaletteTaxonomy(namespace, speciesId, taxonomy);
                    }
                } catch (Exception e) {
                    // A broken layer is skipped; every layer that loaded is kept.
                }
            }
            // Registration waits until every layer has been applied, so the registry only receives
            // the finished config.
            SpeciesGeneticsConfigRegistry.register(speciesId, builder.build());
        }
    }

    // ==== physics ====

    private static void installPhysics(Map<String, String> files) {
        // Only sheets that parsed are collected; a failed one is logged by its key and left out of
        // what installAll receives.
        Map<String, PhysicsSheet> sheets = new LinkedHashMap<>();
        for (Map.Entry<String, String> sheet : files.entrySet()) {
            try {
                sheets.put(sheet.getKey(), PhysicsSheet.parse(JsonParser.parseString(sheet.getValue()).getAsJsonObject()));
            } catch (Exception e) {
                LOGGER.error("[SpeciesGameplay] {}'s physics sheet did not parse on this client: {}",
                        sheet.getKey(), e.getMessage());
            }
        }
        // Installed as one map after the loop rather than sheet by sheet.
        PhysicsSheet.installAll(sheets);
    }

    // ==== gameplay ====

    private static void installGameplay(Map<String, String> raw) {
        // A HashMap, so unlike the other installers this one does not keep the sent file order.
        Map<String, JsonObject> files = new HashMap<>();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            try {
                files.put(entry.getKey(), JsonParser.parseString(entry.getValue()).getAsJsonObject());
            } catch (Exception e) {
                LOGGER.error("[SpeciesGameplay] gameplay file {} did not parse on this client: {}", entry.getKey(), e.getMessage());
            }
        }
        // parseAll runs over all files at once; if it throws, installAll is never called and the
        // whole batch is reported as a single failure.
        try {
            // The server's data is installed as sent, with no local fallback.
            SpeciesGameplayRegistry.installAll(SpeciesGameplayProfile.parseAll(files), files);
        } catch (Exception e) {
            LOGGER.error("[SpeciesGameplay] the server's gameplay data did not parse on this client: {}", e.getMessage());
        }
    }

    // ==== sounds ====

    private static void installSounds(Map<String, String> files) {
        // Cleared before the loop, so the table holds only sheets from this sync.
        FaunaSoundRegistry.clear();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            try {
                // convertToJsonObject throws for anything but a JSON object, and the catch below
                // turns that into a skipped entry.
                JsonObject root = GsonHelper.convertToJsonObject(JsonParser.parseString(entry.getValue()), "body sounds");
                FaunaSoundRegistry.register(entry.getKey(), FaunaSoundTable.parse(root));
            } catch (Exception e) {
                // One bad sheet does not take the rest of the table down with it.
            }
        }
    }

    // ==== melee ====

    private static void installMelee(Map<String, String> files) {
        Map<ResourceLocation, MeleeAttackDefinition> parsed = new HashMap<>();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            try {
                // A codec error gives an empty result and the entry is silently not added; only
                // thrown exceptions reach the catch.
                MeleeAttackDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(entry.getValue()))
                        .result().ifPresent(def -> parsed.put(ResourceLocation.tryParse(entry.getKey()), def));
            } catch (Exception e) {
                // One bad entry does not take the rest of the table down with it.
            }
        }
        // The manager receives only the definitions that decoded.
        FaunaAttackManager.getInstance().acceptSynced(parsed);
    }

    // ==== grip rules ====

    private static void installGripRules(Map<String, String> files) {
        // An unparsable file is dropped and the rest still apply.
        Map<String, JsonObject> parsed = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            try {
                // Only RuntimeException is caught, which covers Gson's syntax errors and the
                // IllegalStateException getAsJsonObject throws for a non-object.
                parsed.put(file.getKey(), JsonParser.parseString(file.getValue()).getAsJsonObject());
            } catch (RuntimeException e) {
                LOGGER.error("[Grip] {}'s grip rules did not parse on this client: {}", file.getKey(), e.getMessage());
            }
        }
        GripRules.install(parsed);
    }

    // ==== helpers ====

    /** Re-keys the raw files by the string form of their id. */
    private static Map<String, String> byName(Map<ResourceLocation, String> files) {
        // Insertion follows the source map's iteration, so the synced order matches it.
        Map<String, String> named = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, String> file : files.entrySet()) {
            named.put(file.getKey().toString(), file.getValue());
        }
        return named;
    }

    /** Parses the synced raw text back into JSON keyed by id; unparsable files are logged and skipped. */
    private static Map<ResourceLocation, JsonElement> parse(Map<String, String> files, String what) {
        Map<ResourceLocation, JsonElement> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            try {
                // Keys become ResourceLocation again through tryParse, and the value may be any
                // JSON element, not only an object.
                parsed.put(ResourceLocation.tryParse(file.getKey()), JsonParser.parseString(file.getValue()));
            } catch (RuntimeException e) {
                LOGGER.error("[Sync] {} {} did not parse on this client: {}", what, file.getKey(), e.getMessage());
            }
        }
        return parsed;
    }
}
