/*
 * Rebuilds the per-species genetics registries on every data reload from JSON found under
 * fauna/genetics in all loaded packs. apply clears the config, link-rule, taxonomy and
 * palette-pool registries and the raw-layer cache, then groups files by species and walks each
 * species' resource stack layer by layer. Every layer is fed through parseSpeciesConfigInto,
 * registerLinkRules and parsePaletteTaxonomy against one builder, so later layers add to or
 * override earlier ones before the finished config is registered. Palette pools are merged across
 * layers by reading back what PalettePoolRegistry already holds, so those registries must be
 * cleared before the first layer is parsed.
 */
package net.lannefen.liberanimalium.genetics.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.genetics.GeneticsLayer;
import net.lannefen.liberanimalium.genetics.LinkRule;
import net.lannefen.liberanimalium.genetics.LinkRuleRegistry;
import net.lannefen.liberanimalium.genetics.Locus;
import net.lannefen.liberanimalium.genetics.ModifierConfig;
import net.lannefen.liberanimalium.genetics.PaletteCoord;
import net.lannefen.liberanimalium.genetics.PalettePoolRegistry;
import net.lannefen.liberanimalium.genetics.PaletteTaxonomyRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads species genetics configuration from JSON data files.
 *
 * <p>JSON path: {@code data/<namespace>/fauna/genetics/<species_id>.json}
 *
 * <p>Every layer of the resource stack for a species is parsed into one shared
 * builder. Recognised sections: {@code art_version}, {@code locked_loci},
 * {@code allowed_alleles}, {@code disabled_layers}, {@code mutation},
 * {@code attributes}, {@code color_loci}, {@code structure_loci},
 * {@code biome_pools}, {@code linkage} and {@code palette_taxonomy}.
 *
 * <p>Biome overrides map biome ids (or tags prefixed with {@code #}) to
 * tier entry maps and are registered with {@link PalettePoolRegistry}.
 *
 * <p>All sections are optional.
 */
public class SpeciesGeneticsJsonLoader extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("SpeciesGeneticsJsonLoader");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Raw JSON of each config layer and the chosen namespace for each species,
     * collected during {@link #apply}.
     */
    public record RawLayers(String namespace, List<String> json) {}
    /**
     * Public, static and mutable, keyed by species id; cleared at the start of each apply and
     * filled only for species whose whole stack was processed without an outer failure, with
     * layers kept in resource-stack order.
     */
    public static final Map<String, RawLayers> RAW_JSON_LAYERS = new HashMap<>();

    public SpeciesGeneticsJsonLoader() {
        // The directory passed here must match the path listed in apply, or the superclass would
        // scan a different folder from the one actually read.
        super(GSON, "fauna/genetics");
    }

    /**
     * Reads resources directly through the ResourceManager instead of the prepared objects map, so
     * that every pack's copy of a file is seen rather than only the top one.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects,
                         ResourceManager resourceManager,
                         net.minecraft.util.profiling.ProfilerFiller profiler) {
        // Clearing comes first because parsePool merges into whatever PalettePoolRegistry already
        // holds; without it, pools from the previous reload would be appended to again and grow on
        // every reload.
        SpeciesGeneticsConfigRegistry.clear();
        LinkRuleRegistry.clear();
        PaletteTaxonomyRegistry.clear();
        PalettePoolRegistry.clear();
        RAW_JSON_LAYERS.clear();

        int speciesCount = 0;

        Map<ResourceLocation, Resource> resources;
        try {
            // If listing throws, the method returns with every registry already cleared, so a
            // failed reload leaves no species configured rather than stale data.
            resources = resourceManager.listResources("fauna/genetics", id -> id.getPath().endsWith(".json"));
        } catch (Exception e) {
            LOGGER.error("[Genetics] Failed to list species genetics resources", e);
            return;
        }

        // Group resources by species ID ("birb.json" -> "birb")
        Map<ResourceLocation, ResourceLocation> bySpecies = new HashMap<>();
        for (ResourceLocation loc : resources.keySet()) {
            String path = loc.getPath();
            // Strips the directory and the five-character ".json" suffix, e.g.
            // "fauna/genetics/birb.json" becomes "birb"; the filter on the listing guarantees that
            // suffix is present.
            String fileName = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
            bySpecies.put(ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), fileName), loc);
        }

        // Pick one location per species id
        for (var chosen : SpeciesAssets.byId(bySpecies, "[Genetics] genetics file", LOGGER).entrySet()) {
            String speciesId = chosen.getKey();
            // The representative location only selects the file name; getResourceStack below still
            // returns that path's copies from every pack that provides it.
            ResourceLocation representativeLoc = chosen.getValue().getValue();

            // Species ids beginning with an underscore are never registered, which lets such files
            // sit in the folder without producing a species.
            if (speciesId.startsWith("_")) continue;

            try {
                // Layers arrive in pack order, and each is applied on top of the previous ones
                // through the shared builder created next.
                List<Resource> stack = resourceManager.getResourceStack(representativeLoc);
                SpeciesGeneticsConfig.Builder builder = SpeciesGeneticsConfig.builder(speciesId);

                List<String> rawLayers = new ArrayList<>();
                for (var res : stack) {
                    try (var reader = res.openAsReader()) {
                        JsonElement universalEl = JsonParser.parseReader(reader);
                        rawLayers.add(universalEl.toString());
                        // The raw text is recorded before the object conversion, so a layer that
                        // is valid JSON but not an object still appears in RAW_JSON_LAYERS even
                        // though it configures nothing.
                        JsonObject obj = GsonHelper.convertToJsonObject(universalEl, "species config");

                        // All three parse steps use the representative's namespace, not the
                        // layer's own pack, so texture and rule ids from every layer share one
                        // namespace.
                        parseSpeciesConfigInto(representativeLoc.getNamespace(), speciesId, obj, builder);

                        // Link rules (optional)
                        registerLinkRules(representativeLoc.getNamespace(), speciesId, obj);

                        if (obj.has("palette_taxonomy")) {
                            JsonObject taxObj = GsonHelper.getAsJsonObject(obj, "palette_taxonomy");
                            parsePaletteTaxonomy(representativeLoc.getNamespace(), speciesId, taxObj);
                        }
                    } catch (Exception ex) {
                        // A bad layer is logged and skipped while the remaining layers still
                        // apply; anything that layer had already set on the builder or the
                        // registries before the exception stays in place.
                        LOGGER.error("[Genetics] Failed to load one layer of species config {} from pack {}: {}",
                                representativeLoc, res.sourcePackId(), ex.getMessage());
                    }
                }

                // Only reached once every layer has been tried, so a species whose layers all
                // failed is still registered with the builder's defaults.
                SpeciesGeneticsConfig config = builder.build();
                SpeciesGeneticsConfigRegistry.register(speciesId, config);
                RAW_JSON_LAYERS.put(speciesId, new RawLayers(representativeLoc.getNamespace(), rawLayers));
                speciesCount++;
            } catch (Exception ex) {
                // An exception outside the per-layer handler, such as from build or the stack
                // lookup, drops this species entirely while the loop moves on to the next species.
                LOGGER.error("[Genetics] Failed to fully process resource stack for {}: {}", representativeLoc, ex.getMessage(), ex);
            }
        }

        LOGGER.debug("[Genetics] Loaded species={} taxonomy_entries={} (across data packs)",
                speciesCount, PaletteTaxonomyRegistry.size());
    }

    /**
     * Parses one config layer into a shared builder. Sections are independent,
     * so a layer only needs to declare what it changes.
     */
    public static void parseSpeciesConfigInto(String namespace, String speciesId,
                                        JsonObject json,
                                        SpeciesGeneticsConfig.Builder builder) {
        // Each section is applied only when its key is present, so absent sections leave the
        // builder's earlier values untouched. Unknown Locus or GeneticsLayer names throw from
        // valueOf and abort the rest of the layer.
        if (json.has("art_version")) builder.artVersion(json.get("art_version").getAsInt());
        if (json.has("locked_loci")) {
            for (var entry : GsonHelper.getAsJsonObject(json, "locked_loci").entrySet()) {
                // Locked values are stored as strings exactly as given; nothing here checks them
                // against allowed_alleles.
                builder.lockLocus(Locus.valueOf(entry.getKey()), entry.getValue().getAsString());
            }
        }
        if (json.has("allowed_alleles")) {
            for (var entry : GsonHelper.getAsJsonObject(json, "allowed_alleles").entrySet()) {
                var arr = entry.getValue().getAsJsonArray();
                String[] ids = new String[arr.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = arr.get(i).getAsString();
                }
                builder.allowedAlleles(Locus.valueOf(entry.getKey()), ids);
            }
        }
        if (json.has("disabled_layers")) {
            for (JsonElement el : GsonHelper.getAsJsonArray(json, "disabled_layers")) {
                builder.disableLayer(GeneticsLayer.valueOf(el.getAsString()));
            }
        }
        if (json.has("mutation")) {
            JsonObject mut = GsonHelper.getAsJsonObject(json, "mutation");
            // Fallbacks come from the builder, not from constants, so a layer that sets only
            // palette_chance keeps the allele_chance an earlier layer set, e.g. 0.05 from layer
            // one survives a layer two that gives only palette_chance 0.1.
            float fallbackAllele = builder.getAlleleMutationChance();
            float fallbackPalette = builder.getPaletteMutationChance();
            float alleleChance = GsonHelper.getAsFloat(mut, "allele_chance", fallbackAllele);
            float paletteChance = GsonHelper.getAsFloat(mut, "palette_chance", fallbackPalette);

            // Per-tier deviation weights — start from current values
            Map<Integer, Integer> devWeights = new HashMap<>(builder.getDeviationTierWeights());
            // Tier weights merge key by key: existing {1:10, 2:5} plus a layer giving {"2": 8}
            // yields {1:10, 2:8}. Keys must parse as integers or NumberFormatException aborts the
            // layer.
            if (mut.has("deviation_tier_weights")) {
                JsonObject devObj = GsonHelper.getAsJsonObject(mut, "deviation_tier_weights");
                for (Map.Entry<String, JsonElement> entry : devObj.entrySet()) {
                    devWeights.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsInt());
                }
            }

            // The call always receives both chances and the merged weight map, so the values
            // carried over from the builder are written back unchanged where the layer gave none.
            builder.mutation(alleleChance, paletteChance, devWeights);
        }
        if (json.has("attributes")) {
            JsonObject attrs = GsonHelper.getAsJsonObject(json, "attributes");
            for (Map.Entry<String, JsonElement> attrEntry : attrs.entrySet()) {
                Locus attr = Locus.valueOf(attrEntry.getKey());
                JsonObject range = attrEntry.getValue().getAsJsonObject();
                // Both floor and ceiling are required; GsonHelper throws when either is missing,
                // and no ordering between them is checked here.
                int floor = GsonHelper.getAsInt(range, "floor");
                int ceiling = GsonHelper.getAsInt(range, "ceiling");
                builder.attributeRange(attr, floor, ceiling);
            }
        }

        // Color locus configs
        if (json.has("color_loci")) {
            JsonObject colorLoci = GsonHelper.getAsJsonObject(json, "color_loci");
            for (Map.Entry<String, JsonElement> locusEntry : colorLoci.entrySet()) {
                String locusName = locusEntry.getKey();
                Locus color = Locus.valueOf(locusName);
                JsonObject locusObj = locusEntry.getValue().getAsJsonObject();

                // Each key inside a locus object is handled independently, so a layer may add only
                // a pool or only a link_group to a locus declared by an earlier layer.
                if (locusObj.has("expression_count")) {
                    int exprCount = GsonHelper.getAsInt(locusObj, "expression_count");
                    builder.addColorLayer(color, exprCount);
                }
                if (locusObj.has("pool")) {
                    // Color pools resolve under the species' palettes subfolder, matching the path
                    // scheme parsePaletteTaxonomy uses for taxonomy ids.
                    parsePool(namespace, speciesId, locusName, color, locusObj.getAsJsonObject("pool"), builder, "/palettes/");
                }
                // Link group for color pairing
                if (locusObj.has("link_group")) {
                    // The group name becomes a species-scoped rule id; the rule itself may come
                    // from this layer's or another layer's linkage block, since nothing here
                    // checks that it exists.
                    String group = GsonHelper.getAsString(locusObj, "link_group");
                    net.minecraft.resources.ResourceLocation ruleId = linkRuleId(namespace, speciesId, group);
                    builder.linkChannel(locusName, group, ruleId);
                }
            }
        }

        // Structure locus configs
        if (json.has("structure_loci")) {
            JsonObject structLoci = GsonHelper.getAsJsonObject(json, "structure_loci");
            for (Map.Entry<String, JsonElement> locusEntry : structLoci.entrySet()) {
                String locusName = locusEntry.getKey();
                Locus struct = Locus.valueOf(locusName);
                JsonObject locusObj = locusEntry.getValue().getAsJsonObject();

                if (locusObj.has("expression_count")) {
                    int exprCount = GsonHelper.getAsInt(locusObj, "expression_count");
                    builder.addStructureLayer(struct, exprCount);
                }
                if (locusObj.has("multi_channel_count")) {
                    int mcc = GsonHelper.getAsInt(locusObj, "multi_channel_count");
                    builder.setMultiChannelCount(struct, mcc);
                }
                if (locusObj.has("pool")) {
                    parsePool(namespace, speciesId, locusName, struct, locusObj.getAsJsonObject("pool"), builder, "/");
                }
            }
        }

        // Biome overrides — flat tag/id lists mapped to tier entries
        if (json.has("biome_pools")) {
            JsonObject biomePools = GsonHelper.getAsJsonObject(json, "biome_pools");
            for (Map.Entry<String, JsonElement> locusEntry : biomePools.entrySet()) {
                String locusName = locusEntry.getKey();
                Locus locus = Locus.valueOf(locusName);
                // Biome overrides choose the texture folder from the locus category, so color loci
                // share the palettes path with color_loci pools and all other categories use the
                // species root.
                String folder = locus.getCategory() == Locus.LocusCategory.COLOR ? "/palettes/" : "/";
                JsonArray overrides = locusEntry.getValue().getAsJsonArray();
                for (JsonElement overrideEl : overrides) {
                    JsonObject ov = overrideEl.getAsJsonObject();
                    Set<net.minecraft.resources.ResourceLocation> biomeIds = new HashSet<>();
                    Set<net.minecraft.tags.TagKey<net.minecraft.world.level.biome.Biome>> biomeTags = new HashSet<>();
                    // The biomes array and the entries object are both required; a missing one
                    // throws and aborts the rest of the layer.
                    for (JsonElement b : ov.getAsJsonArray("biomes")) {
                        String s = b.getAsString();
                        // A leading "#" marks a biome tag: "#minecraft:is_forest" becomes a TagKey
                        // in the biome registry, while "minecraft:plains" is stored as a plain id.
                        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(
                                s.startsWith("#") ? s.substring(1) : s);
                        if (id == null) {
                            throw new IllegalArgumentException("biome_pools." + locusName + ": not an id: " + s);
                        }
                        if (s.startsWith("#")) {
                            biomeTags.add(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BIOME, id));
                        } else {
                            biomeIds.add(id);
                        }
                    }
                    Map<String, List<net.minecraft.resources.ResourceLocation>> pool = new HashMap<>();
                    for (Map.Entry<String, JsonElement> tierEntry : ov.getAsJsonObject("entries").entrySet()) {
                        List<net.minecraft.resources.ResourceLocation> list = new ArrayList<>();
                        for (JsonElement e : tierEntry.getValue().getAsJsonArray()) {
                            list.add(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(namespace,
                                    "textures/entity/genetics/" + speciesId + folder
                                            + e.getAsString() + ".png"));
                        }
                        // Tier names are lowercased to match parsePool, so "RARE" and "rare"
                        // address the same tier. Two keys that differ only in case overwrite each
                        // other here instead of being merged.
                        pool.put(tierEntry.getKey().toLowerCase(), list);
                    }
                    // Each override object is registered on its own call with its own biome sets;
                    // unlike parsePool, nothing here reads back earlier registrations to merge
                    // with.
                    PalettePoolRegistry.registerBiomeOverride(speciesId, locusName, pool, biomeIds, biomeTags);
                }
            }
        }

        // Derive capabilities: presence of specific channels implies the layer
        JsonObject colorObj = json.has("color_loci") ? json.getAsJsonObject("color_loci") : new JsonObject();
        JsonObject structObj = json.has("structure_loci") ? json.getAsJsonObject("structure_loci") : new JsonObject();

        // Capability flags are derived from this layer's keys alone and only ever switched on, so
        // once any layer enables one, no later layer can turn it off by leaving the locus out.
        if (colorObj.has("n") || structObj.has("h")) {
            builder.enableGradient();
        }
        if (colorObj.has("v") || structObj.has("k")) {
            builder.enableWingGradient();
        }
        if (colorObj.has("c") || structObj.has("q")) {
            builder.enableMembrane();
        }
        if (colorObj.has("g")) {
            builder.enableGlow();
        }
    }

    /**
     * The folder argument is the subpath between the species id and the file name; the callers
     * pass "/palettes/" for color loci and "/" for structure loci.
     */
    private static void parsePool(String namespace, String speciesId, String locusName, Locus channel,
                                   JsonObject poolObj, SpeciesGeneticsConfig.Builder builder, String folder) {
        // Parse modifier weights: can be either { "COMMON": 40, ... } or { "m1": 40, ... }
        if (poolObj.has("weights")) {
            // Weights apply per locus through the builder and are independent of entries, so a
            // layer may change one without the other.
            ModifierConfig modConfig = parseModifierWeights(poolObj.getAsJsonObject("weights"));
            builder.setLocusModifierConfig(channel, modConfig);
        }

        // Parse entries
        if (poolObj.has("entries")) {
            JsonObject entriesObj = poolObj.getAsJsonObject("entries");

            // Check if we already have a pool registered for this channel (from a previous JSON)
            Map<String, List<ResourceLocation>> existingPoolMap = PalettePoolRegistry.getPoolMap(speciesId, locusName);
            // The registry's map is read back so that entries from earlier layers, or an earlier
            // locus with the same name, are extended rather than replaced.
            if (existingPoolMap == null) {
                existingPoolMap = new HashMap<>();
            } else {
                // Deep copy to avoid modifying the registered pool
                Map<String, List<ResourceLocation>> copy = new HashMap<>();
                // Lists are copied as well as the map, so the appends below never touch a list the
                // registry currently hands out; the merged result replaces it in one register
                // call.
                existingPoolMap.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
                existingPoolMap = copy;
            }

            for (Map.Entry<String, JsonElement> tierEntry : entriesObj.entrySet()) {
                String tier = tierEntry.getKey().toLowerCase();
                JsonArray arr = tierEntry.getValue().getAsJsonArray();
                // New texture ids are appended without removing duplicates: if layer one lists
                // common ["a"] and layer two lists common ["b", "a"], the common tier ends with a,
                // b and a, so "a" is weighted twice.
                List<ResourceLocation> resList = existingPoolMap.computeIfAbsent(tier, k -> new ArrayList<>());
                for (JsonElement e : arr) {
                    resList.add(ResourceLocation.fromNamespaceAndPath(namespace,
                            "textures/entity/genetics/" + speciesId + folder
                                    + e.getAsString() + ".png"));
                }
            }
            // Register the merged pool map
            PalettePoolRegistry.register(speciesId, locusName, existingPoolMap);
        }
    }

    /**
     * The four weights are resolved into a fresh map every call, so keys omitted in this layer
     * fall back to the constants here rather than to values from earlier layers.
     */
    private static ModifierConfig parseModifierWeights(JsonObject weights) {
        Map<String, Integer> map = new HashMap<>();

        // Accept both name-based (COMMON, UNCOMMON, ...) and m1..m4 keys
        int w1 = weights.has("COMMON") ? weights.get("COMMON").getAsInt() :
                 GsonHelper.getAsInt(weights, "m1", 40);
        // For each weight, the name key wins over its m key, and the constant applies when neither
        // is present: {"COMMON": 50, "m2": 25} gives m1=50, m2=25, m3=20, m4=10.
        int w2 = weights.has("UNCOMMON") ? weights.get("UNCOMMON").getAsInt() :
                 GsonHelper.getAsInt(weights, "m2", 30);
        int w3 = weights.has("RARE") ? weights.get("RARE").getAsInt() :
                 GsonHelper.getAsInt(weights, "m3", 20);
        int w4 = weights.has("VERY_RARE") ? weights.get("VERY_RARE").getAsInt() :
                 GsonHelper.getAsInt(weights, "m4", 10);

        // fromMap expects "m1", "m2", ... keys
        map.put("m1", w1);
        map.put("m2", w2);
        map.put("m3", w3);
        map.put("m4", w4);
        // The name-based keys are already translated to m1 through m4 above, so fromMap only ever
        // receives those four keys.
        return ModifierConfig.fromMap(map);
    }

    // ==== Linkage parsing ====

    /**
     * Builds a link-rule registry id: {@code namespace:speciesId/name}.
     *
     * <p>Species-scoped so that two species using the same group name
     * cannot collide. Used both when parsing references
     * ({@code color_loci.<locus>.link_group}) and when registering the rules
     * themselves from the {@code linkage.rules} block.
     */
    public static net.minecraft.resources.ResourceLocation linkRuleId(String namespace, String speciesId, String name) {
        // Example: namespace "ns", species "birb" and group "pair" give ns:birb/pair. The same
        // call builds the id both for link_group references and for rule registration, so the two
        // always agree.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(namespace, speciesId + "/" + name);
    }

    /**
     * Reads {@code linkage.rules} from a species config and registers every
     * named {@link LinkRule} into {@link LinkRuleRegistry} under the id produced
     * by {@link #linkRuleId}. Called for each layer of a species config;
     * does nothing when no linkage block is present.
     */
    public static void registerLinkRules(String namespace, String speciesId, JsonObject root) {
        // A missing linkage or rules block quietly ends the call, but a linkage value that is not
        // an object throws from GsonHelper and aborts the rest of the layer.
        if (!root.has("linkage")) return;
        JsonObject linkage = GsonHelper.getAsJsonObject(root, "linkage");
        if (!linkage.has("rules")) return;
        for (Map.Entry<String, JsonElement> rule : GsonHelper.getAsJsonObject(linkage, "rules").entrySet()) {
            LinkRuleRegistry.register(
                    linkRuleId(namespace, speciesId, rule.getKey()),
                    parseLinkRule(rule.getValue().getAsJsonObject()));
        }
    }

    /**
     * Both mode_weights and tier_weights objects are required; GsonHelper throws if either is
     * absent, which aborts the calling layer.
     */
    public static LinkRule parseLinkRule(JsonObject ruleObj) {
        // Parse mode_weights
        JsonObject modeWeightsObj = GsonHelper.getAsJsonObject(ruleObj, "mode_weights");
        Map<LinkRule.Mode, Integer> modeWeights = new EnumMap<>(LinkRule.Mode.class);
        // All three modes are always written, with any mode the JSON omits getting weight 0, so
        // the map holds exactly three entries.
        modeWeights.put(LinkRule.Mode.SAME, GsonHelper.getAsInt(modeWeightsObj, "SAME", 0));
        modeWeights.put(LinkRule.Mode.SIMILAR, GsonHelper.getAsInt(modeWeightsObj, "SIMILAR", 0));
        modeWeights.put(LinkRule.Mode.NONE, GsonHelper.getAsInt(modeWeightsObj, "NONE", 0));

        // Parse tier weights: { "1": 23, "2": 1, ... }
        JsonObject tierWeightsObj = GsonHelper.getAsJsonObject(ruleObj, "tier_weights");
        java.util.Map<Integer, Integer> tierWeights = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, JsonElement> te : tierWeightsObj.entrySet()) {
            // Tier keys are JSON strings and must parse as integers; any other key, such as "one",
            // throws NumberFormatException.
            int tier = Integer.parseInt(te.getKey());
            int weight = te.getValue().getAsInt();
            tierWeights.put(tier, weight);
        }

        return new LinkRule(modeWeights, tierWeights);
    }

    // ==== Palette taxonomy parsing ====

    public static int parsePaletteTaxonomy(String namespace, String speciesId, JsonObject taxonomy) {
        // Counts the palettes registered from this one object and returns that number; it is not a
        // running total across layers.
        int count = 0;
        for (Map.Entry<String, JsonElement> paletteEntry : taxonomy.entrySet()) {
            String paletteName = paletteEntry.getKey();
            JsonObject coord = paletteEntry.getValue().getAsJsonObject();

            String primary = GsonHelper.getAsString(coord, "primary");
            int sat = GsonHelper.getAsInt(coord, "sat");
            int temp = GsonHelper.getAsInt(coord, "temp");
            int light = GsonHelper.getAsInt(coord, "light");

            // The id follows the same namespace:textures/entity/genetics/species/palettes/name.png
            // scheme as color pools, so a taxonomy entry is keyed by the very id a color pool
            // entry of the same name produces.
            ResourceLocation paletteId = ResourceLocation.fromNamespaceAndPath(namespace,
                    "textures/entity/genetics/" + speciesId + "/palettes/" + paletteName + ".png");
            // primary, sat, temp and light are all required; GsonHelper throws on any missing
            // field, and palettes registered earlier in the same object remain registered.
            PaletteTaxonomyRegistry.register(paletteId, new PaletteCoord(primary, sat, temp, light));
            count++;
        }
        return count;
    }

}
