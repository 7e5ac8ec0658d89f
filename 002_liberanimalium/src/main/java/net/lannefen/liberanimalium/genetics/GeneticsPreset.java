package net.lannefen.liberanimalium.genetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Constraints applied to a wild spawn, keyed by locus name: which palette entries each channel may
 * draw from ({@link #pools()}), a slot allele each channel is locked to ({@link #locks()}), the
 * modifier tier each channel is forced to ({@link #tiers()}), and fixed attribute dominances
 * ({@link #stats()}).
 */
public record GeneticsPreset(
        /** Channel → permitted palette entries (file names without extension). */
        Map<String, Set<String>> pools,
        /** Channel → locked slot allele id (e.g. {@code c1}). */
        Map<String, String> locks,
        /** Channel → forced tier (a {@link #TIERS} id, e.g. {@code rare}) for the m-gene. */
        Map<String, String> tiers,
        /** Attribute → fixed genotype dominance (1 … 10); absent keeps the random draw. */
        Map<String, Integer> stats
) {
    /** No preset: the spawner alone shapes the creature. */
    public static final GeneticsPreset NONE = new GeneticsPreset(Map.of(), Map.of(), Map.of(), Map.of());

    /** Preset without stats. */
    public GeneticsPreset(Map<String, Set<String>> pools, Map<String, String> locks,
            Map<String, String> tiers) {
        this(pools, locks, tiers, Map.of());
    }

    /** The accepted tier names, in order. */
    private static final List<String> TIERS = List.of("common", "uncommon", "rare", "very_rare");

    /** True when this preset imposes nothing. */
    public boolean isNone() {
        return pools.isEmpty() && locks.isEmpty() && tiers.isEmpty() && stats.isEmpty();
    }

    /**
     * Maps a 0–100 score onto a genotype dominance: 0 gives 10, 100 gives 1, clamped to 1 … 10.
     */
    static int dominanceOf(int score) {
        // Linear from 10 down to 1, rounded half up: a score of 80 gives 10 − 7.2 = 2.8, so 3, and
        // a score of 50 gives 5.5, so 6. Inside 0..100 the clamp never acts; it only matters for
        // scores outside that range.
        return Math.max(1, Math.min(10, Math.round(10f - (score / 100f) * 9f)));
    }

    /** The fixed attribute allele when the preset sets one ({@code CON3} …), else {@code null}. */
    @Nullable
    public Allele stat(Locus locus) {
        Integer dominance = stats.get(locus.name());
        // The allele id is the locus name followed by the dominance, so CON with dominance 3
        // becomes CON3 carrying dominance 3.
        return dominance == null ? null : Allele.of(locus.name() + dominance, dominance);
    }

    /**
     * Parse a preset JSON object (all sections optional):
     * <pre>{@code
     * { "stats": { "CON": 80 },
     *   "pools": { "CLR_BODY": ["red_wine_grey", "red_black"] },
     *   "lock":  { "CLR_BODY": "c2" },
     *   "tiers": { "CLR_BODY": "rare" } }
     * }</pre>
     * Stat keys must be attribute loci with a score of 0..100; other locus names must be colour or
     * structure loci; lock ids must exist in the locus's slot alleles; tiers must be one of
     * {@link #TIERS}.
     *
     * @throws IllegalArgumentException naming the offending section and key
     */
    public static GeneticsPreset parse(JsonObject json) {
        Map<String, Set<String>> pools = new LinkedHashMap<>();
        Map<String, String> locks = new LinkedHashMap<>();
        Map<String, String> tiers = new LinkedHashMap<>();
        Map<String, Integer> stats = new LinkedHashMap<>();
        if (json.has("stats")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("stats").entrySet()) {
                // Only the stats section skips "__" keys. In pools, lock and tiers such a key
                // reaches locus() and fails the parse.
                if (e.getKey().startsWith("__")) {
                    // keys starting with "__" are skipped
                    continue;
                }
                Locus locus;
                try {
                    locus = Locus.valueOf(e.getKey());
                } catch (IllegalArgumentException bad) {
                    throw new IllegalArgumentException("stats." + e.getKey()
                            + ": no such attribute (CON, ATH, AGI, PRW, POT, VIG)");
                }
                if (locus.getCategory() != Locus.LocusCategory.ATTRIBUTE) {
                    throw new IllegalArgumentException("stats." + e.getKey() + ": not an attribute locus");
                }
                int score = e.getValue().getAsInt();
                if (score < 0 || score > 100) {
                    throw new IllegalArgumentException("stats." + e.getKey() + ": a score of 0..100");
                }
                stats.put(locus.name(), dominanceOf(score));
            }
        }
        if (json.has("pools")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("pools").entrySet()) {
                Locus locus = locus(e.getKey());
                List<String> names = new ArrayList<>();
                for (JsonElement name : e.getValue().getAsJsonArray()) {
                    names.add(name.getAsString());
                }
                if (names.isEmpty()) {
                    throw new IllegalArgumentException("pools." + e.getKey() + ": an empty list");
                }
                // Set.copyOf folds duplicate names into one entry.
                pools.put(locus.name(), Set.copyOf(names));
            }
        }
        if (json.has("lock")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("lock").entrySet()) {
                Locus locus = locus(e.getKey());
                String allele = e.getValue().getAsString();
                boolean known = false;
                for (Allele a : locus.getDefaultAlleles()) {
                    // The id matches ignoring case, but the lock keeps the spelling from the JSON;
                    // slotAllele later matches it the same way.
                    known |= a.getId().equalsIgnoreCase(allele);
                }
                if (!known) {
                    throw new IllegalArgumentException("lock." + e.getKey() + ": no slot allele " + allele);
                }
                locks.put(locus.name(), allele);
            }
        }
        if (json.has("tiers")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("tiers").entrySet()) {
                Locus locus = locus(e.getKey());
                // Lowercased with the root locale, so "Rare" or "RARE" is accepted and stored as
                // "rare" whatever the default locale is.
                String tier = e.getValue().getAsString().toLowerCase(Locale.ROOT);
                if (!TIERS.contains(tier)) {
                    throw new IllegalArgumentException("tiers." + e.getKey() + ": one of " + TIERS);
                }
                tiers.put(locus.name(), tier);
            }
        }
        // The copies are unmodifiable and do not keep the JSON's key order.
        return new GeneticsPreset(Map.copyOf(pools), Map.copyOf(locks), Map.copyOf(tiers), Map.copyOf(stats));
    }

    /** A colour or structure locus by name; otherwise refuses the preset at parse. */
    private static Locus locus(String name) {
        try {
            Locus locus = Locus.valueOf(name);
            if (locus.getCategory() != Locus.LocusCategory.COLOR
                    && locus.getCategory() != Locus.LocusCategory.STRUCTURE) {
                throw new IllegalArgumentException("locus " + name + " is not a colour or structure locus");
            }
            return locus;
        } catch (IllegalArgumentException e) {
            // The category failure thrown inside the try is caught here too. Its "locus " prefix
            // lets it pass through unchanged, while an unknown enum name is rewritten as "no
            // locus".
            if (e.getMessage() != null && e.getMessage().startsWith("locus ")) {
                throw e;
            }
            throw new IllegalArgumentException("no locus " + name);
        }
    }

    /**
     * This channel's pool, narrowed to the permitted entries: every tier gets the same list of
     * allowed entries found anywhere in the pool. A channel without a pool entry, an empty pool, or
     * an empty intersection returns the pool unchanged.
     */
    public Map<String, java.util.List<ResourceLocation>> narrow(String locus,
            Map<String, java.util.List<ResourceLocation>> pool) {
        Set<String> names = pools.get(locus);
        if (names == null || pool.isEmpty()) {
            return pool;
        }
        List<ResourceLocation> allowed = new ArrayList<>();
        for (List<ResourceLocation> tier : pool.values()) {
            for (ResourceLocation entry : tier) {
                if (names.contains(fileName(entry)) && !allowed.contains(entry)) {
                    allowed.add(entry);
                }
            }
        }
        if (allowed.isEmpty()) {
            // If none of the permitted names is found in the pool, the channel keeps its full
            // pool, so a misspelled entry name has no effect on the spawn.
            return pool;
        }
        Map<String, java.util.List<ResourceLocation>> out = new HashMap<>();
        for (String tier : pool.keySet()) {
            // Every tier gets the same list, including a tier that had none of the permitted
            // entries, so the rolled tier no longer decides which of them is drawn. For example,
            // {common:[a,b], rare:[c]} with names {a,c} becomes {common:[a,c], rare:[a,c]}.
            out.put(tier, List.copyOf(allowed));
        }
        return out;
    }

    /** The locked slot allele id for a locus, or {@code null}. */
    @Nullable
    public String lock(String locus) {
        return locks.get(locus);
    }

    /** The forced modifier tier name for a locus, or {@code null}. */
    @Nullable
    public String tier(String locus) {
        return tiers.get(locus);
    }

    /** The modifier allele for {@code tier}: {@code m1} for the first tier, {@code m2} for the next, and so on. */
    static Allele modifierOf(String tier) {
        // For ids from TIERS: common gives m1, uncommon m2, rare m3 and very_rare m4.
        return Allele.of("m" + (TIERS.indexOf(tier) + 1));
    }

    /** The file name of a pool entry's path, without a {@code .png} extension. */
    private static String fileName(ResourceLocation entry) {
        String path = entry.getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        // A path ending in palettes/red_black.png gives red_black; when lastIndexOf returns -1 the
        // whole path is kept.
        return file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
    }
}
