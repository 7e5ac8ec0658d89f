/*
 * Wires nine named data sets into DataSync. Each set pairs a server-side supplier of raw JSON
 * bodies, keyed by name, with a client-side installer that parses those bodies and hands them to
 * the matching registry or manager. Genetics bodies are packed per species as a JSON array of
 * layers and replayed through the genetics loader's parsers. Species, variants and spawns keep
 * ResourceLocation keys in their raw maps, so byName turns those keys into strings on the way out
 * and parse turns them back on the way in. Installers skip an entry that fails to parse, logging
 * it or not, and still install the rest.
 */
package net.lannefen.liberanimalium.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayLoader;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.grip.GripRules;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.physics.PhysicsSheetLoader;
import net.lannefen.liberanimalium.chassis.component.ranged.data.FaunaAttackManager;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.lannefen.liberanimalium.genetics.LinkRuleRegistry;
import net.lannefen.liberanimalium.genetics.PalettePoolRegistry;
import net.lannefen.liberanimalium.genetics.PaletteTaxonomyRegistry;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsJsonLoader;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.nametag.NametagLooks;
import net.lannefen.liberanimalium.sound.FaunaSoundLoader;
import net.lannefen.liberanimalium.sound.FaunaSoundRegistry;
import net.lannefen.liberanimalium.sound.FaunaSoundTable;
import net.lannefen.liberanimalium.spawn.SpawnRules;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;

/**
 * The library's {@link DataSync} sets, registered with the shared name-keyed wire core.
 *
 * <p>Each set reads its raw JSON through a supplier, so the data is read at send time. On the
 * client, every JSON body is parsed again and installed into the matching registry.
 */
public final class LibraryDataSets {
    /**
     * Logs.get returns a no-op logger unless the debug class is on the classpath, so the parse
     * errors reported below show up only in builds that include it.
     */
    private static final Logger LOGGER = Logs.get();

    private LibraryDataSets() {}

    /**
     * The physics, gameplay, sounds and melee suppliers read a loader's RAW_JSON field inside a
     * lambda, so whatever that field holds when the supplier runs is what gets sent.
     */
    public static void register() {
        DataSync.register("genetics", LibraryDataSets::geneticsRaw, LibraryDataSets::installGenetics);

        DataSync.register("physics",
            () -> PhysicsSheetLoader.RAW_JSON, LibraryDataSets::installPhysics);
        DataSync.register("gameplay",
            () -> SpeciesGameplayLoader.RAW_JSON, LibraryDataSets::installGameplay);

        DataSync.register("sounds",
            () -> FaunaSoundLoader.RAW_JSON, LibraryDataSets::installSounds);
        DataSync.register("melee",
            () -> FaunaAttackManager.RAW_JSON, LibraryDataSets::installMelee);
        // The second argument to parse only labels the kind of file in the error log, here
        // "species file".
        DataSync.register("species",
            () -> byName(SpeciesProfiles.rawJson()),
            files -> SpeciesProfiles.install(parse(files, "species file")));
        DataSync.register("variants",
            () -> byName(CreatureVariants.rawJson()),
            files -> CreatureVariants.install(parse(files, "variant file")));
        DataSync.register("spawns",
            () -> byName(SpawnRules.rawJson()),
            files -> SpawnRules.install(parse(files, "spawn file")));
        // Grip rules are the only set whose supplier and installer are both method references.
        DataSync.register("grip_rules", GripRules::raw, LibraryDataSets::installGripRules);
    }

    // --------------------------------------------------------------- genetics

    /**
     * Packs the genetics loader's raw layers into one body per key. Each species is keyed {@code
     * namespace:species} and its layers are joined into a JSON array ({@code [layer, layer, ...]}),
     * which the client replays in order through {@link SpeciesGeneticsJsonLoader#parseSpeciesConfigInto}.
     */
    static Map<String, String> geneticsRaw() {
        // A LinkedHashMap keeps the loader's species order, so bodies reach the client in the same
        // order.
        Map<String, String> files = new LinkedHashMap<>();
        for (Map.Entry<String, SpeciesGeneticsJsonLoader.RawLayers> species :
                SpeciesGeneticsJsonLoader.RAW_JSON_LAYERS.entrySet()) {
            // For a species "fox" in namespace "mymod" with layers {a} and {b}, the key is
            // "mymod:fox" and the body is "[{a},{b}]". A species with no layers gets "[]", which
            // the client reads as an empty stack.
            files.put(species.getValue().namespace() + ":" + species.getKey(),
                "[" + String.join(",", species.getValue().json()) + "]");
        }
        return files;
    }

    private static void installGenetics(Map<String, String> files) {
        // A full sync is a snapshot, not a delta: clear everything this set fills first.
        NametagLooks.clear();
        SpeciesGeneticsConfigRegistry.clear();
        LinkRuleRegistry.clear();
        PaletteTaxonomyRegistry.clear();
        PalettePoolRegistry.clear();
        for (Map.Entry<String, String> file : files.entrySet()) {
            // Keys come from geneticsRaw as namespace:species, and the split is at the first
            // colon, so "mymod:fox" gives namespace "mymod" and species "fox".
            int colon = file.getKey().indexOf(':');
            String namespace = file.getKey().substring(0, colon);
            String speciesId = file.getKey().substring(colon + 1);

            // The wire body is the layer stack; replay it through the loader's own parser.
            // A body that is not an array counts as an empty stack.
            SpeciesGeneticsConfig.Builder builder = SpeciesGeneticsConfig.builder(speciesId);
            // If the body does not parse or is not an array, the species is still registered with
            // whatever the bare builder builds.
            JsonArray layers;
            try {
                layers = JsonParser.parseString(file.getValue()).getAsJsonArray();
            } catch (RuntimeException e) {
                layers = new JsonArray();
            }
            for (JsonElement layer : layers) {
                try {
                    // A layer that is not an object throws here and is skipped. Edits from earlier
                    // layers stay in the builder, and later layers still apply. If the link rules
                    // or taxonomy of a layer throw, that layer's config edits have already reached
                    // the builder.
                    JsonObject root = GsonHelper.convertToJsonObject(layer, "species config");
                    SpeciesGeneticsJsonLoader.parseSpeciesConfigInto(namespace, speciesId, root, builder);
                    SpeciesGeneticsJsonLoader.registerLinkRules(namespace, speciesId, root);
                    // The palette taxonomy is optional per layer and is parsed only when the key
                    // is present.
                    if (root.has("palette_taxonomy")) {
                        JsonObject taxonomy = GsonHelper.getAsJsonObject(root, "palette_taxonomy");
                        SpeciesGeneticsJsonLoader.parsePaletteTaxonomy(namespace, speciesId, taxonomy);
                    }
                } catch (Exception ignored) {
                    // One rejected layer loses its own edit, not the species.
                }
            }
            // Registration happens once per species, after every layer has been replayed, even
            // when every layer failed.
            SpeciesGeneticsConfigRegistry.register(speciesId, builder.build());
        }
    }

    // --------------------------------------------------------------- physics

    private static void installPhysics(Map<String, String> files) {
        // Sheets that fail to parse are logged and left out, so installAll receives only the
        // sheets that parsed, in wire order.
        Map<String, PhysicsSheet> sheets = new LinkedHashMap<>();
        for (Map.Entry<String, String> sheet : files.entrySet()) {
            try {
                sheets.put(sheet.getKey(),
                    PhysicsSheet.parse(JsonParser.parseString(sheet.getValue()).getAsJsonObject()));
            } catch (Exception e) {
                LOGGER.error("[SpeciesGameplay] {}'s physics sheet did not parse on this client: {}",
                    sheet.getKey(), e.getMessage());
            }
        }
        // installAll is called even when nothing parsed, in which case it receives an empty map.
        PhysicsSheet.installAll(sheets);
    }

    private static void installGameplay(Map<String, String> raw) {
        // Unlike the other installers, this map does not keep wire order. Files that fail to parse
        // are logged and dropped before the whole set is handed on.
        Map<String, JsonObject> files = new HashMap<>();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            try {
                files.put(entry.getKey(), JsonParser.parseString(entry.getValue()).getAsJsonObject());
            } catch (Exception e) {
                LOGGER.error("[SpeciesGameplay] gameplay file {} did not parse on this client: {}",
                    entry.getKey(), e.getMessage());
            }
        }
        try {
            // parseAll reads the parsed files, and installAll receives both its result and the
            // same files. If either call throws, the failure is only logged and this method
            // installs nothing.
            SpeciesGameplayRegistry.installAll(SpeciesGameplayProfile.parseAll(files), files);
        } catch (Exception e) {
            // A malformed dataset must not crash the client's connection.
            LOGGER.error("[SpeciesGameplay] the server's gameplay data did not parse on this client: {}",
                e.getMessage());
        }
    }

    // ----------------------------------------------------------------- sounds

    /** Clears the sound registry and registers every synced sound table again. */
    private static void installSounds(Map<String, String> files) {
        // Clearing first means a table absent from this sync is gone afterwards, not left over
        // from before.
        FaunaSoundRegistry.clear();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            try {
                // convertToJsonObject throws when the body is valid JSON but not an object, so
                // such a table is skipped like a syntax error.
                JsonObject root =
                    GsonHelper.convertToJsonObject(JsonParser.parseString(entry.getValue()), "body sounds");
                FaunaSoundRegistry.register(entry.getKey(), FaunaSoundTable.parse(root));
            } catch (Exception ignored) {
                // One rejected table loses its own sounds, not the others.
            }
        }
    }

    private static void installMelee(Map<String, String> files) {
        // A definition the codec rejects yields an empty result(), and that entry is dropped
        // without a log. JSON syntax errors are swallowed the same way.
        Map<net.minecraft.resources.ResourceLocation, net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition> parsed =
            new java.util.HashMap<>();
        for (var entry : files.entrySet()) {
            try {
                net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition.CODEC
                    .parse(com.mojang.serialization.JsonOps.INSTANCE,
                        com.google.gson.JsonParser.parseString(entry.getValue()))
                    .result()
                    .ifPresent(def -> parsed.put(
                        net.minecraft.resources.ResourceLocation.tryParse(entry.getKey()), def));
            } catch (Exception ignored) {
            }
        }
        // acceptSynced is handed the map even when it is empty.
        net.lannefen.liberanimalium.chassis.component.ranged.data.FaunaAttackManager.getInstance()
            .acceptSynced(parsed);
    }

    private static void installGripRules(Map<String, String> files) {
        // Files that fail to parse, or that are not objects, are logged and omitted. install
        // receives the rest in wire order.
        java.util.Map<String, JsonObject> parsed = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            try {
                parsed.put(file.getKey(), JsonParser.parseString(file.getValue()).getAsJsonObject());
            } catch (RuntimeException e) {
                LOGGER.error("[Grip] {}'s grip rules did not parse on this client: {}",
                    file.getKey(), e.getMessage());
            }
        }
        GripRules.install(parsed);
    }

    // ---------------------------------------------------------------- glue

    /** Re-keys a {@code location -> body} raw map by its string form. */
    private static Map<String, String> byName(Map<net.minecraft.resources.ResourceLocation, String> files) {
        // Order is preserved, and each key becomes its toString form, so the location for
        // namespace "mymod" and path "fox" becomes "mymod:fox".
        Map<String, String> named = new LinkedHashMap<>();
        for (Map.Entry<net.minecraft.resources.ResourceLocation, String> file : files.entrySet()) {
            named.put(file.getKey().toString(), file.getValue());
        }
        return named;
    }

    /** Parses wire bodies back to the {@code ResourceLocation -> JsonElement} shape the installs take. */
    private static Map<net.minecraft.resources.ResourceLocation, JsonElement> parse(
            Map<String, String> files, String what) {
        // Only a parse failure is caught here. Any JSON element is kept, object or not, and the
        // shape is left to the install call.
        Map<net.minecraft.resources.ResourceLocation, JsonElement> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            try {
                parsed.put(net.minecraft.resources.ResourceLocation.tryParse(file.getKey()),
                    JsonParser.parseString(file.getValue()));
            } catch (RuntimeException e) {
                LOGGER.error("[Sync] {} {} did not parse on this client: {}", what, file.getKey(), e.getMessage());
            }
        }
        return parsed;
    }
}
