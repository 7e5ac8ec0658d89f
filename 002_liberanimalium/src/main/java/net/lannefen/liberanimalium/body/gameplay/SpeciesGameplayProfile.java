package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.data.FaunaBodyPlan;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;

/**
 * Configurable gameplay profile for one species pack, loaded from
 * {@code data/<ns>/fauna/species/<species>.json}.
 *
 * <h3>Shape</h3>
 * In {@code body}: {@code weight} (a {@link FaunaWeightClass} name), {@code plan}
 * (a {@link FaunaBodyPlan} name), {@code breath_ticks}, {@code scale}.
 * In {@code identity}: {@code class}, {@code attack_id},
 * {@code favorite_food}/{@code special_food}/{@code general_food}/{@code disliked_food},
 * {@code hoard_item}, {@code melee}/{@code melee_reserved}.
 * At the root: an optional {@code channel} block.
 */
public record SpeciesGameplayProfile(
        @Nullable String speciesClass,
        @Nullable FaunaWeightClass weightClass,
        @Nullable FaunaBodyPlan plan,
        int breathTicks,
        ResourceLocation attackId,
        Set<ResourceLocation> favoriteFoods,
        Set<ResourceLocation> specialFoods,
        Set<ResourceLocation> generalFoods,
        Set<ResourceLocation> hoardItems,
        @Nullable SpeciesChannel channel,
        List<ResourceLocation> melee,
        Set<ResourceLocation> meleeReserved,
        float scale,
        Set<ResourceLocation> dislikedFoods) {

    /**
     * Leaves out dislikedFoods, which then defaults to an empty set.
     */
    public SpeciesGameplayProfile(@Nullable String speciesClass, @Nullable FaunaWeightClass weightClass, @Nullable FaunaBodyPlan plan, int breathTicks, ResourceLocation attackId, Set<ResourceLocation> favoriteFoods, Set<ResourceLocation> specialFoods, Set<ResourceLocation> generalFoods, Set<ResourceLocation> hoardItems, SpeciesChannel channel, List<ResourceLocation> melee, Set<ResourceLocation> meleeReserved, float scale) {
        this(speciesClass, weightClass, plan, breathTicks, attackId, favoriteFoods, specialFoods, generalFoods, hoardItems, channel, melee, meleeReserved, scale, Set.of());
    }

    /**
     * The species channel: an id, the {@link TamingPredicate} that triggers it,
     * its points and its cooldown.
     */
    public record SpeciesChannel(String id, TamingPredicate match, int points, int cooldown) {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Weight class assumed when the profile leaves it off. */
    public static final FaunaWeightClass DEFAULT_WEIGHT = FaunaWeightClass.MEDIUM;

    /** A file is a species declaration when it has a {@code body} or an {@code identity} block. */
    public static boolean isSpeciesFile(JsonObject root) {
        return root.has("body") || root.has("identity");
    }

    /**
     * Parses every species declaration in {@code files}; a declaration that fails
     * to parse is logged and left out.
     */
    public static Map<String, SpeciesGameplayProfile> parseAll(Map<String, JsonObject> files) {
        Map<String, SpeciesGameplayProfile> profiles = new HashMap<>();
        // Repeats the loader's filters so a map that was not filtered first gives the same result.
        for (var file : files.entrySet()) {
            // `_`-prefixed files and non-species files are not loaded.
            if (file.getKey().startsWith("_") || !isSpeciesFile(file.getValue())) {
                continue;
            }
            try {
                profiles.put(file.getKey(), parse(file.getValue()));
            } catch (Exception e) {
                LOGGER.error("[SpeciesGameplay] Failed to load the profile for {}: {}",
                        file.getKey(), e.getMessage(), e);
            }
        }
        return profiles;
    }

    /** Parses one species declaration; throws on a malformed {@code melee_reserved}, {@code melee} or {@code scale}. */
    public static SpeciesGameplayProfile parse(JsonObject root) {
        // A missing identity block reads as empty, so every identity field takes its default.
        JsonObject identity = GsonHelper.getAsJsonObject(root, "identity", new JsonObject());
        String speciesClass = identity.has("class") ? GsonHelper.getAsString(identity, "class") : null;
        // Absent or malformed attack_id gives null, without an error.
        ResourceLocation attackId = identity.has("attack_id")
                ? ResourceLocation.tryParse(GsonHelper.getAsString(identity, "attack_id")) : null;
        // Food sets are mutable HashSets, unlike melee, which is an immutable ordered list.
        Set<ResourceLocation> favoriteFoods = parseFoods(identity, "favorite_food");
        Set<ResourceLocation> specialFoods = parseFoods(identity, "special_food");
        Set<ResourceLocation> generalFoods = parseFoods(identity, "general_food");
        Set<ResourceLocation> hoardItems = parseFoods(identity, "hoard_item");
        List<ResourceLocation> melee = parseIds(identity, "melee");
        // Duplicate reserved ids collapse here, while melee keeps its duplicates and order.
        Set<ResourceLocation> meleeReserved = Set.copyOf(parseIds(identity, "melee_reserved"));
        // Every reserved id must also be listed in melee.
        for (ResourceLocation held : meleeReserved) {
            if (!melee.contains(held)) {
                throw new IllegalArgumentException("identity.melee_reserved names " + held
                        + ", which identity.melee does not list");
            }
        }

        JsonObject body = GsonHelper.getAsJsonObject(root, "body", new JsonObject());
        // valueOf is case-sensitive and throws on an unknown name, which fails the whole profile.
        FaunaWeightClass weightClass = body.has("weight")
                ? FaunaWeightClass.valueOf(GsonHelper.getAsString(body, "weight")) : null;
        FaunaBodyPlan plan = body.has("plan") ? FaunaBodyPlan.valueOf(GsonHelper.getAsString(body, "plan")) : null;
        // Absent gives 0, and negative values clamp to 0.
        int breathTicks = Math.max(0, GsonHelper.getAsInt(body, "breath_ticks", 0));
        // Absent scale means 1.0.
        float scale = GsonHelper.getAsFloat(body, "scale", 1.0F);
        // Also rejects NaN.
        if (!(scale > 0.0F)) throw new IllegalArgumentException("body.scale must be above 0, got " + scale);

        // getAsJsonObject throws when channel is present but is not an object.
        SpeciesChannel channel = root.has("channel") ? parseChannel(GsonHelper.getAsJsonObject(root, "channel")) : null;
        return new SpeciesGameplayProfile(speciesClass, weightClass, plan, breathTicks, attackId, favoriteFoods,
                specialFoods, generalFoods, hoardItems, channel, melee, meleeReserved, scale,
                parseFoods(identity, "disliked_food"));
    }

    /** Parses the {@code channel} block; a block whose {@code match} resolves to no trigger is no channel at all. */
    @Nullable
    private static SpeciesChannel parseChannel(JsonObject json) {
        // A missing or unparseable match gives no channel. The id, points and cooldown are then
        // ignored.
        TamingPredicate match = json.has("match") ? TamingPredicate.parse(GsonHelper.getAsJsonObject(json, "match")) : null;
        if (match == null) return null;
        // Defaults are id species_channel, 40 points and a cooldown of 200. Points and cooldown
        // are not range-checked, so negative values pass.
        return new SpeciesChannel(
                GsonHelper.getAsString(json, "id", "species_channel"),
                match,
                GsonHelper.getAsInt(json, "points", DEFAULT_CHANNEL_POINTS),
                GsonHelper.getAsInt(json, "cooldown", DEFAULT_CHANNEL_COOLDOWN));
    }

    /** An ordered list of {@code prefix:name} ids; any malformed entry throws. */
    private static List<ResourceLocation> parseIds(JsonObject identity, String key) {
        List<ResourceLocation> ids = new ArrayList<>();
        // An absent key gives an empty immutable list.
        if (!identity.has(key)) return List.of();
        for (JsonElement e : GsonHelper.getAsJsonArray(identity, key)) {
            // getAsString throws on an object element, and that propagates out of parse.
            var id = ResourceLocation.tryParse(e.getAsString());
            if (id == null) throw new IllegalArgumentException("identity." + key + ": not an id: " + e);
            ids.add(id);
        }
        // An immutable copy keeps the profile's melee order fixed.
        return List.copyOf(ids);
    }

    /** A set of item ids; malformed entries are skipped. */
    private static Set<ResourceLocation> parseFoods(JsonObject identity, String key) {
        Set<ResourceLocation> foods = new HashSet<>();
        // An absent key gives a fresh, mutable, empty set.
        if (!identity.has(key)) return foods;
        JsonArray arr = GsonHelper.getAsJsonArray(identity, key);
        for (JsonElement e : arr) {
            ResourceLocation rl = ResourceLocation.tryParse(e.getAsString());
            // Malformed ids are dropped silently, unlike parseIds, which throws.
            if (rl != null) foods.add(rl);
        }
        return foods;
    }

    /** Defaults for a channel block that leaves {@code points} or {@code cooldown} off. */
    public static final int DEFAULT_CHANNEL_POINTS = 40;
    public static final int DEFAULT_CHANNEL_COOLDOWN = 200;
}
