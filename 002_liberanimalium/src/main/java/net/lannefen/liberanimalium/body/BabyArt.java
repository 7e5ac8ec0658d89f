package net.lannefen.liberanimalium.body;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Picks a fauna's young art. A creature whose growth stage is under two asks for its
 * {@code <species>_baby} binding, clips, model and textures on the client, but only when those files
 * ship; otherwise it keeps the adult assets.
 */
public final class BabyArt {
    /** The suffix that selects the young art. */
    public static final String SUFFIX = "_baby";

    /** Whether a client asset exists, cached per path. */
    private static final Map<String, Boolean> SHIPPED = new ConcurrentHashMap<>();

    /** A species' resolved name per concern, so the lookup is paid once rather than per frame. */
    private static final Map<String, String> BINDING_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, String> CLIP_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, String> MODEL_KEYS = new ConcurrentHashMap<>();

    private BabyArt() { }

    /** Whether this creature is young enough to wear its young art. */
    public static boolean young(FaunaBase body) {
        // Stages 0 and 1 count as young; stage 2 and above wear the adult art.
        int stage = body.getGrowthStage();
        return stage < 2;
    }

    /** The binding key: the young one when its binding file ships, otherwise the species. */
    public static String bindingKey(FaunaBase body) {
        return key(body, BINDING_KEYS, "animation_bindings/", ".json");
    }

    /** The clip key: the young one when its animation file ships, otherwise the species. */
    public static String clipKey(FaunaBase body) {
        return key(body, CLIP_KEYS, "animations/", ".animation.json");
    }

    /** The model key: the young one when its geometry file ships, otherwise the species. */
    public static String modelKey(FaunaBase body) {
        return key(body, MODEL_KEYS, "geo/", ".geo.json");
    }

    /**
     * The species' {@code _default} texture. A young fauna uses its {@code _baby_default} texture when
     * it ships and falls back to the adult default otherwise.
     */
    public static ResourceLocation plainTexture(FaunaBase body) {
        String species = body.speciesId();
        String adult = "textures/entity/" + species + "/" + species + "_default.png";
        if (!asksYoung(body)) {
            return SpeciesAssets.locate(adult);
        }
        String baby = "textures/entity/" + species + "/" + species + SUFFIX + "_default.png";
        return SpeciesAssets.locate(shipped(baby) ? baby : adult);
    }

    /** A gene layer, swapped for its young overlay when that file ships; otherwise the layer itself. */
    public static ResourceLocation layer(ResourceLocation base) {
        ResourceLocation baby = youngLayerOf(base);
        return baby != null && shippedAt(baby) ? baby : base;
    }

    /**
     * The young overlay path of a gene layer, whether or not it exists: {@code <gene>/baby/...} under
     * {@code textures/entity/genetics/}. Null for paths outside that directory, without a gene
     * directory, or already under {@code palettes/} or {@code baby/}.
     */
    @Nullable
    public static ResourceLocation youngLayerOf(ResourceLocation base) {
        String path = base.getPath();
        String genome = "textures/entity/genetics/";
        if (!path.startsWith(genome)) return null;
        // Index of the slash that ends the gene directory name, or -1 for a file directly under
        // genetics/.
        int gene = path.indexOf('/', genome.length());
        if (gene < 0) return null;
        // Checks the segment right after the gene directory, so palettes are never swapped and an
        // overlay is never nested into baby/baby.
        if (path.startsWith("/palettes/", gene) || path.startsWith("/baby/", gene)) return null;
        // Example: textures/entity/genetics/coat/stripes.png becomes
        // textures/entity/genetics/coat/baby/stripes.png.
        String overlay = path.substring(0, gene) + "/baby" + path.substring(gene);
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(base.getNamespace(), overlay);
    }

    /** Forgets every cached lookup. */
    static void invalidate() {
        // Missing files are cached as false too, so a file that ships later is only noticed after
        // this runs.
        SHIPPED.clear();
        BINDING_KEYS.clear();
        CLIP_KEYS.clear();
        MODEL_KEYS.clear();
    }

    /** Only a young fauna on the client asks for young art. */
    private static boolean asksYoung(FaunaBase body) {
        // The server always resolves the adult species name, whatever the growth stage.
        return body.level().isClientSide() && young(body);
    }

    private static String key(FaunaBase body, Map<String, String> cache, String dir, String ext) {
        String species = body.speciesId();
        if (!asksYoung(body)) return species;
        // The cache maps a species to its young-or-adult answer and is only consulted on the young
        // client path. Concurrent first callers may both probe, but they store the same answer.
        String resolved = cache.get(species);
        if (resolved != null) return resolved;
        String baby = species + SUFFIX;
        String key = shipped(dir + baby + ext) ? baby : species;
        cache.put(species, key);
        return key;
    }

    private static boolean shipped(String base) {
        // Negative answers are cached as well, so each path is probed once until invalidate.
        return SHIPPED.computeIfAbsent(base, k -> SpeciesAssets.findClient(k).isPresent());
    }

    private static boolean shippedAt(ResourceLocation file) {
        // Keyed by the location's namespace:path string, in the same map as the plain paths that
        // shipped() probes.
        return SHIPPED.computeIfAbsent(file.toString(), k -> SpeciesAssets.clientHas(file));
    }
}
