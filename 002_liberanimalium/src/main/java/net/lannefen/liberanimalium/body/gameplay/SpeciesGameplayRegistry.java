package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.data.FaunaWeightClass;

/**
 * Holds every parsed {@link SpeciesGameplayProfile}, replaced wholesale on reload.
 * Species ids are stored and looked up case-insensitively.
 */
public final class SpeciesGameplayRegistry {
    /**
     * volatile with whole-map replacement, so readers see either the old or the new map, never a
     * half-built one.
     */
    private static volatile Map<String, SpeciesGameplayProfile> profiles = Map.of();
    //  The raw JSON trees the profiles were parsed from, under the same keys; variant
    //  overlays (see {@link VariantGameplay}) read copies of these.
    private static volatile Map<String, JsonObject> files = Map.of();

    private SpeciesGameplayRegistry() {}

    /**
     * Installs one whole parse, replacing the previous one, and clears the merged
     * variant profiles.
     */
    public static void installAll(Map<String, SpeciesGameplayProfile> next, Map<String, JsonObject> raw) {
        Map<String, SpeciesGameplayProfile> keyed = new HashMap<>();
        // Keys are lowercased with the default locale, as lookups are. Ids that differ only in
        // case collapse to one entry, and iteration order decides which survives.
        next.forEach((id, profile) -> keyed.put(id.toLowerCase(), profile));
        Map<String, JsonObject> rawKeyed = new HashMap<>();
        // Deep copies detach the cache from the caller's trees.
        raw.forEach((id, json) -> rawKeyed.put(id.toLowerCase(), json.deepCopy()));
        // Immutable maps, since getAll hands the profiles map out directly.
        profiles = Map.copyOf(keyed);
        files = Map.copyOf(rawKeyed);
        // Runs after both maps are swapped, so a fresh merge reads the new files.
        VariantGameplay.invalidate();
    }

    /** The species' raw declaration tree, for variant overlays ({@code null} when no file declares the id). */
    public static @Nullable JsonObject file(String speciesId) {
        // A copy out: overlays mutate the tree.
        JsonObject f = files.get(speciesId.toLowerCase());
        return f == null ? null : f.deepCopy();
    }

    /** Weight class of a species, or {@link SpeciesGameplayProfile#DEFAULT_WEIGHT} when its profile leaves it off. */
    public static FaunaWeightClass weightOf(String speciesId) {
        SpeciesGameplayProfile p = getProfile(speciesId);
        return p != null && p.weightClass() != null ? p.weightClass() : SpeciesGameplayProfile.DEFAULT_WEIGHT;
    }

    /** Profile-declared class of a species, or null when none was declared. */
    public static @Nullable String speciesClassOf(String speciesId) {
        SpeciesGameplayProfile p = getProfile(speciesId);
        return p == null ? null : p.speciesClass();
    }

    public static SpeciesGameplayProfile getProfile(String speciesId) {
        // Null when no profile is installed for the id.
        return profiles.get(speciesId.toLowerCase());
    }

    public static Map<String, SpeciesGameplayProfile> getAll() {
        // An immutable snapshot of the install current at the time of the call.
        return profiles;
    }

    public static int size() {
        return profiles.size();
    }
}
