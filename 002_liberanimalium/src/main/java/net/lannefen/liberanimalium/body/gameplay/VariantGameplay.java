package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves which gameplay profile governs one entity: its species' profile, or
 * the species profile with its variant's {@code identity} and {@code body}
 * overlaid.
 *
 * <p>An override replaces whole fields, never merges under them: a variant that
 * names {@code melee} brings the full list.</p>
 *
 * <p>The merge runs over the raw JSON trees cached in {@link SpeciesGameplayRegistry},
 * so an override is parsed by the same parser as the species file.</p>
 */
public final class VariantGameplay {
    private static final Logger LOGGER = LoggerFactory.getLogger("VariantGameplay");

    /** Merged profile per variant, cleared on reload. */
    private static final Map<ResourceLocation, Optional<SpeciesGameplayProfile>> MERGED = new ConcurrentHashMap<>();

    private VariantGameplay() {}

    /**
     * The profile governing {@code variant} over {@code speciesId}: the raw species
     * tree with every override key it carries replacing the species' key whole. When
     * the merge fails, the species' own profile is used.
     */
    public static @Nullable SpeciesGameplayProfile of(CreatureVariant variant, String speciesId) {
        SpeciesGameplayProfile own = SpeciesGameplayRegistry.getProfile(speciesId);
        // Variants that override nothing use the species profile and never enter the cache.
        if (!variant.overridesGameplay()) return own;
        // Failures are cached as empty too, so a bad override is merged and logged once per
        // reload. Keyed by variant id alone, so the first speciesId a variant is resolved with
        // decides its cached profile.
        return MERGED.computeIfAbsent(variant.id(), id -> merge(variant, speciesId)).orElse(own);
    }

    /** Forgets the merged profiles. */
    public static void invalidate() {
        MERGED.clear();
    }

    private static Optional<SpeciesGameplayProfile> merge(CreatureVariant variant, String speciesId) {
        // A copy, so overlaying never alters the registry's cached tree.
        var file = SpeciesGameplayRegistry.file(speciesId);
        if (file == null) {
            LOGGER.warn("[Variants] {}: species '{}' has no gameplay file to change; its own profile stands",
                    variant.id(), speciesId);
            return Optional.empty();
        }
        // Only identity and body are overlaid; channel always comes from the species file.
        overlay(file, "identity", variant.identity());
        overlay(file, "body", variant.body());
        try {
            // Re-parsed whole, so the melee_reserved and scale checks apply to the merged result.
            // A variant that replaces melee but not melee_reserved must still list every reserved
            // id, or the merge falls back.
            return Optional.of(SpeciesGameplayProfile.parse(file));
        } catch (RuntimeException e) {  //  the merged tree does not parse: fall back to the species profile
            LOGGER.error("[Variants] {}: its identity or body does not read over species '{}': {}",
                    variant.id(), speciesId, e.getMessage());
            return Optional.empty();
        }
    }

    /** Replaces {@code file}'s {@code block} keys whole with {@code own}'s; no override, no change. */
    static void overlay(JsonObject file, String block, @Nullable JsonObject own) {
        if (own == null) return;
        //  A missing or non-object block is replaced by a fresh object.
        JsonObject target = file.has(block) && file.get(block).isJsonObject()
                ? file.getAsJsonObject(block) : new JsonObject();
        // Deep copies keep the variant's JSON from being shared into the merged tree.
        for (var key : own.entrySet()) target.add(key.getKey(), key.getValue().deepCopy());
        // Needed when target was freshly created; for an existing block it re-adds the same
        // object.
        file.add(block, target);
    }
}
