/*
 * Loads nametag skins from datapack JSON on each reload and answers lookups by species and name.
 * apply empties the registry and the memoised looks in NametagLooks, then rebuilds one map per
 * resource path, keyed by lowercased name. getConfig reads that same static registry and
 * lowercases the name it is given, so an entry "Rex" in wolf.json is found by getConfig("wolf",
 * "REX"). Reload and lookup share only the static REGISTRY.
 */
package net.lannefen.liberanimalium.render.nametag;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datapack loader for custom nametag skins, reading
 * {@code data/<namespace>/nametags/<species>.json}: a map of lowercase
 * name to {@link NametagSkinConfig}.
 *
 * <p>Files whose path starts with {@code _} are skipped.
 */
public class NametagSkinManager extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("NametagSkinManager");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** species path -> lowercase name -> skin */
    private static final Map<String, Map<String, NametagSkinConfig>> REGISTRY = new ConcurrentHashMap<>();

    public NametagSkinManager() {
        super(GSON, "nametags");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects,
                         ResourceManager resourceManager, ProfilerFiller profiler) {
        REGISTRY.clear();
        // The registry and the looks drawn from it change together on reload.
        NametagLooks.clear();
        int count = 0;

        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            ResourceLocation location = entry.getKey();
            // Only the path becomes the species id, so files with the same path in different
            // namespaces fill one shared map through computeIfAbsent, and whichever is applied
            // later overwrites equal names.
            String speciesId = location.getPath();
            if (speciesId.startsWith("_")) continue;

            // A failure ends only the rest of this file: entries already put into speciesMap stay
            // registered, and the loop goes on to the next file.
            try {
                JsonObject root = entry.getValue().getAsJsonObject();
                Map<String, NametagSkinConfig> speciesMap =
                        REGISTRY.computeIfAbsent(speciesId, k -> new ConcurrentHashMap<>());

                for (Map.Entry<String, JsonElement> skinEntry : root.entrySet()) {
                    // Lowercasing here matches the lowercasing in getConfig, so lookups ignore
                    // case; two keys differing only in case leave the later one in the map.
                    String name = skinEntry.getKey().toLowerCase();
                    JsonObject obj = skinEntry.getValue().getAsJsonObject();

                    boolean applySaddle = GsonHelper.getAsBoolean(obj, "apply_saddle", false);
                    // Each skin names exactly one of a texture or a genetics preset.
                    boolean hasTexture = obj.has("texture");
                    boolean hasGenetics = obj.has("genetics");
                    // Having both fields or neither fails this test, and the throw is caught below
                    // for the whole file.
                    if (hasTexture == hasGenetics) {
                        throw new IllegalArgumentException("'" + name
                                + "' names a texture or a genetics preset, one of the two");
                    }
                    NametagSkinConfig config = hasTexture
                            ? new NametagSkinConfig(
                                    ResourceLocation.parse(GsonHelper.getAsString(obj, "texture")),
                                    applySaddle, GeneticsPreset.NONE)
                            : new NametagSkinConfig(null, applySaddle,
                                    GeneticsPreset.parse(GsonHelper.getAsJsonObject(obj, "genetics")));
                    speciesMap.put(name, config);
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("[NametagSkins] Failed to parse {}: {}", location, e.getMessage());
            }
        }

        LOGGER.debug("[NametagSkins] Loaded {} custom nametag skins.", count);
    }

    public static NametagSkinConfig getConfig(String speciesId,
                                              String customName) {
        // Null comes back for a null argument, an unknown species, or a name with no skin.
        if (speciesId == null || customName == null) return null;
        Map<String, NametagSkinConfig> speciesMap = REGISTRY.get(speciesId);
        if (speciesMap == null) return null;
        return speciesMap.get(customName.toLowerCase());
    }
}
