package net.lannefen.liberanimalium.spawn;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Every spawn rule, loaded from the "spawn" data folder - one file per species, read by SpawnRule.parseFile - and kept by host and by id. */
public class SpawnRules extends SimpleJsonResourceReloadListener {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("SpawnRules");
    private static final Gson GSON = new com.google.gson.GsonBuilder().create();

    /** Rules by host, swapped whole on each reload. */
    private static volatile java.util.Map<String, List<SpawnRule>> byHost = java.util.Map.of();
    /** Rules by id, swapped whole on each reload. */
    private static volatile java.util.Map<ResourceLocation, SpawnRule> byId = java.util.Map.of();
    /** The JSON of each file that loaded, by file id. */
    private static volatile java.util.Map<ResourceLocation, String> rawJson = java.util.Map.of();

    public SpawnRules() {
        super(GSON, "spawn");
    }

    /** The rules of a host; empty when it has none. */
    public static List<SpawnRule> of(String host) {
        return byHost.getOrDefault(host, List.of());
    }

    /** Every host that has a rule. */
    public static java.util.Collection<String> hosts() {
        return byHost.keySet();
    }

    /** A rule by the id it was filed under. */
    @javax.annotation.Nullable
    public static SpawnRule byId(ResourceLocation id) {
        return byId.get(id);
    }

    /** Every rule id loaded. */
    public static java.util.Collection<ResourceLocation> ids() {
        return byId.keySet();
    }

    /** Index the given rules by host and by id, and swap both maps in. */
    public static void installAll(java.util.Collection<SpawnRule> loose) {
        Map<String, List<SpawnRule>> byHost = new java.util.TreeMap<>();
        // Rules sharing an id overwrite each other, the later one in input order winning.
        Map<ResourceLocation, SpawnRule> byId = new java.util.LinkedHashMap<>();
        for (var rule : loose) {
            // Within a host, rules keep their input order.
            byHost.computeIfAbsent(rule.host(), host -> new java.util.ArrayList<>()).add(rule);
            byId.put(rule.id(), rule);
        }
        // Lists are made immutable before the maps are copied, so callers cannot change what is
        // installed.
        byHost.replaceAll((host, rules) -> java.util.List.copyOf(rules));
        SpawnRules.byHost = java.util.Map.copyOf(byHost);
        SpawnRules.byId = java.util.Map.copyOf(byId);
    }

    /** The JSON of every loaded file, by file id. */
    public static java.util.Map<ResourceLocation, String> rawJson() {
        return rawJson;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager mgr, ProfilerFiller prof) {
        install(files);
    }

    /** The body of a reload, callable without one. */
    public static void install(Map<ResourceLocation, JsonElement> files) {
        List<SpawnRule> loose = new ArrayList<>();
        var raw = new java.util.LinkedHashMap<ResourceLocation, String>();
        // Sorting by id makes the input order, and so which duplicate id wins, the same on every
        // reload.
        for (var entry : new java.util.TreeMap<>(files).entrySet()) { // files read in a fixed order

            String file = entry.getKey().getPath();
            // files and folders whose names start with `_` are not loaded
            if (file.startsWith("_") || file.contains("/_")) continue;
            try {

                // A file whose top level is not an object throws here and is left out.
                loose.addAll(SpawnRule.parseFile(
                        entry.getKey(), entry.getValue().getAsJsonObject(),
                        problem -> LOGGER.warn("[SpawnRules] {}: {} (left out)", entry.getKey(), problem)));

                // The JSON is recorded only after the file parsed, so rawJson lists just the files
                // that gave rules.
                raw.put(entry.getKey(), entry.getValue().toString());
            } catch (RuntimeException e) {
                // A file that fails as a whole is left out entirely
                LOGGER.warn("[SpawnRules] {}: left out: {}", entry.getKey(), e.getMessage());
            }
        }
        // The rule maps are swapped first and rawJson after, in two separate steps.
        installAll(loose);
        rawJson = java.util.Collections.unmodifiableMap(raw);
        LOGGER.debug("[SpawnRules] loaded {} rule(s) for {}", loose.size(), byHost.keySet());
    }

}
