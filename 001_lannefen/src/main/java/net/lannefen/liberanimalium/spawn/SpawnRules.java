package net.lannefen.liberanimalium.spawn;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** The spawn rules of the resource path {@code spawn/}. */
public class SpawnRules extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = Logs.get("SpawnRules");
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Each map is replaced whole, never changed in place. The three are written one after another,
     * so a reader in between may see new rules in one map and old rules in another.
     */
    private static volatile Map<String, List<SpawnRule>> byHost = Map.of();
    private static volatile Map<ResourceLocation, SpawnRule> byId = Map.of();
    private static volatile Map<ResourceLocation, String> rawJson = Map.of();

    public SpawnRules() {
        super(GSON, "spawn");
    }

    public static List<SpawnRule> of(String host) {
        return byHost.getOrDefault(host, List.of());
    }

    public static Collection<String> hosts() {
        return byHost.keySet();
    }

    /** The rule with this id, or {@code null}. */
    public static @Nullable SpawnRule byId(ResourceLocation id) {
        return byId.get(id);
    }

    public static Collection<ResourceLocation> ids() {
        return byId.keySet();
    }

    /** Installs the given rules, indexed by host and by id. */
    public static void installAll(Collection<SpawnRule> rules) {
        Map<String, List<SpawnRule>> hosts = new TreeMap<>();
        Map<ResourceLocation, SpawnRule> ids = new LinkedHashMap<>();
        for (SpawnRule rule : rules) {
            // Within a host, rules keep the order they were given in.
            hosts.computeIfAbsent(rule.host(), h -> new ArrayList<>()).add(rule);
            // Where two rules share an id, the later one stands.
            ids.put(rule.id(), rule);
        }
        // Makes the per-host lists unmodifiable before they are published.
        hosts.replaceAll((h, list) -> List.copyOf(list));
        byHost = Map.copyOf(hosts);
        byId = Map.copyOf(ids);
    }

    /** The raw JSON of every file that read, by file id. */
    public static Map<ResourceLocation, String> rawJson() {
        return rawJson;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        install(files);
    }

    /**
     * Reads the given files and installs their rules. Files whose path starts with, or has a
     * segment starting with, an underscore are skipped; a file that fails is left out.
     */
    public static void install(Map<ResourceLocation, JsonElement> files) {
        List<SpawnRule> rules = new ArrayList<>();
        Map<ResourceLocation, String> raw = new LinkedHashMap<>();
        // Sorting by id makes the rule order, and so the later-wins order, the same on every
        // reload.
        for (var file : new TreeMap<>(files).entrySet()) {
            String path = file.getKey().getPath();
            // Skips paths like "_x" or "a/_x".
            if (path.startsWith("_") || path.contains("/_")) continue;
            try {
                // A file that is not a JSON object throws in getAsJsonObject and is left out
                // whole.
                rules.addAll(SpawnRule.parseFile(file.getKey(), file.getValue().getAsJsonObject(),
                        problem -> LOGGER.warn("[SpawnRules] {}: {} (left out)", file.getKey(), problem)));
                // Only files that read are kept here. A file whose bad parts were reported still
                // counts.
                raw.put(file.getKey(), file.getValue().toString());
            } catch (RuntimeException e) {
                LOGGER.warn("[SpawnRules] {}: left out: {}", file.getKey(), e.getMessage());
            }
        }
        installAll(rules);
        // Replaced after the rules are installed, so for a moment the new rules stand beside the
        // old raw JSON.
        rawJson = Collections.unmodifiableMap(raw);
        LOGGER.debug("[SpawnRules] loaded {} rule(s) for {}", rules.size(), byHost.keySet());
    }
}
