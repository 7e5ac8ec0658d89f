package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * The view of a species' gameplay that a {@link CreatureVariant} asks for.
 *
 * <p>The variant's own {@code identity} and {@code body} values are laid over
 * the species' file and handed to the {@link SpeciesGameplayProfile parser}
 * the species itself uses.
 *
 * <p>Merged views are computed once per variant and cached.
 */
public final class VariantGameplay {

    private static final Logger LOGGER = Logs.get("VariantGameplay");

    /** Merged views, keyed by the variant — a value of empty remembers a failed merge. */
    private static final Map<ResourceLocation, Optional<SpeciesGameplayProfile>> MERGED =
            new ConcurrentHashMap<>();

    private VariantGameplay() {}

    /**
     * The variant's gameplay view, or the species' own when the variant
     * overrides no gameplay or its merge failed.
     */
    @Nullable
    public static SpeciesGameplayProfile of(CreatureVariant variant, String speciesId) {
        // This is looked up fresh on every call, so the fallback follows reloads even while a
        // merged view stays cached. It may be null, and so may the result.
        SpeciesGameplayProfile own = SpeciesGameplayRegistry.getProfile(speciesId);
        // Variants without gameplay overrides never enter the cache.
        if (!variant.overridesGameplay()) {
            return own;
        }
        // The key is the variant id alone, so the first species id asked for fixes the merge until
        // invalidate(). A failed merge is cached as empty and not retried, and own is returned
        // instead.
        return MERGED.computeIfAbsent(variant.id(), id -> merge(variant, speciesId)).orElse(own);
    }

    /** Clears the cached views. */
    public static void invalidate() {
        MERGED.clear();
    }

    private static Optional<SpeciesGameplayProfile> merge(CreatureVariant variant, String speciesId) {
        // The overlays below write into this object.
        JsonObject file = SpeciesGameplayRegistry.file(speciesId);
        if (file == null) {
            LOGGER.warn("[Variants] {}: species '{}' has no gameplay file to change; its own profile stands",
                    variant.id(), speciesId);
            return Optional.empty();
        }
        // Identity goes first, then body. Values replace whole keys, so a variant body.immune of
        // {fire:true} replaces the species' entire immune block.
        overlay(file, "identity", variant.identity());
        overlay(file, "body", variant.body());
        try {
            // The same parser the species' own file takes.
            return Optional.of(SpeciesGameplayProfile.parse(file));
        } catch (RuntimeException e) {
            // Only the message is logged, with no stack trace.
            LOGGER.error("[Variants] {}: its identity or body does not read over species '{}': {}",
                    variant.id(), speciesId, e.getMessage());
            return Optional.empty();
        }
    }

    /** Folds the variant's block into the file's, key by key, replacing existing keys. */
    static void overlay(JsonObject file, String block, @Nullable JsonObject own) {
        if (own == null) {
            return;
        }
        // A missing block, or one that is not an object, starts empty, and the old non-object
        // value is discarded.
        JsonObject target = file.has(block) && file.get(block).isJsonObject()
                ? file.getAsJsonObject(block)
                : new JsonObject();
        for (Map.Entry<String, JsonElement> key : own.entrySet()) {
            // Deep-copied so the file never shares elements with the variant's own JSON.
            target.add(key.getKey(), key.getValue().deepCopy());
        }
        // Needed when target was newly made; re-adding an existing block changes nothing.
        file.add(block, target);
    }
}
