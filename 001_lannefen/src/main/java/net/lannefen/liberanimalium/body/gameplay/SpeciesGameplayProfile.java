package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.data.FaunaBodyPlan;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

import org.slf4j.Logger;

/**
 * The body & identity values of a species.
 * Parsed from the species' JSON {@code identity}/{@code body} blocks by
 * {@link SpeciesGameplayLoader} and installed by {@link SpeciesGameplayRegistry}.
 *
 * <p>Foods are stored as parsed {@link ResourceLocation}s; entries that are not ids are dropped.
 */
public record SpeciesGameplayProfile(

        /** The species class ({@code identity.class}); {@code null} when the species sets none. */
        @Nullable String speciesClass,

        /** The weight class ({@code body.weight}); {@code null} when the species declares none. */
        @Nullable FaunaWeightClass weightClass,

        /** The body plan ({@code body.plan}); {@code null} when the species declares none. */
        @Nullable FaunaBodyPlan plan,

        /**
         * The breath pool, in ticks ({@code body.breath_ticks}); never negative,
         * {@code 0} when absent.
         */
        int breathTicks,

        /**
         * The species attack id ({@code identity.attack_id}); {@code null} when the
         * species sets none or the value is not an id.
         */
        ResourceLocation attackId,

        /** Favorite foods ({@code identity.favorite_food}). */
        Set<ResourceLocation> favoriteFoods,
        /** Special foods ({@code identity.special_food}). */
        Set<ResourceLocation> specialFoods,
        /** General foods ({@code identity.general_food}). */
        Set<ResourceLocation> generalFoods,
        /** Hoard items ({@code identity.hoard_item}). */
        Set<ResourceLocation> hoardItems,

        /**
         * The species channel ({@code channel}); {@code null} when the species
         * names no channel or the channel has no {@code match}.
         */
        @Nullable SpeciesChannel channel,

        /** The species melee attacks ({@code identity.melee}), in authored order. */
        List<ResourceLocation> melee,

        /**
         * Which of {@link #melee}'s entries are held in reserve
         * ({@code identity.melee_reserved}); each must also be listed in {@link #melee}.
         */
        Set<ResourceLocation> meleeReserved,

        /**
         * The species size multiplier ({@code body.scale}): 1.0 is the model as
         * authored. Always positive.
         */
        float scale,

        /** Disliked foods ({@code identity.disliked_food}). */
        Set<ResourceLocation> dislikedFoods,

        /** Hit points one meal is worth ({@code identity.meal_health}). Always positive. */
        float mealHealth,

        /** The damage kinds the species is immune to ({@code body.immune}). */
        Immunity immune) {

    /** The meal health used when the species sets none. */
    public static final float DEFAULT_MEAL_HEALTH = 10.0f;

    /** The default cool-down: ten seconds of gameplay. */
    public static final int DEFAULT_CHANNEL_COOLDOWN = 200;

    /** The default points deposited per feeding. */
    public static final int DEFAULT_CHANNEL_POINTS = 40;

    /**
     * A profile with no disliked foods, the default meal health and no immunities.
     */
    public SpeciesGameplayProfile(
            @Nullable String speciesClass,
            @Nullable FaunaWeightClass weightClass,
            @Nullable FaunaBodyPlan plan,
            int breathTicks,
            ResourceLocation attackId,
            Set<ResourceLocation> favoriteFoods,
            Set<ResourceLocation> specialFoods,
            Set<ResourceLocation> generalFoods,
            Set<ResourceLocation> hoardItems,
            SpeciesChannel channel,
            List<ResourceLocation> melee,
            Set<ResourceLocation> meleeReserved,
            float scale) {
        // Species built this way dislike nothing, get 10 meal health and have no immunities.
        this(speciesClass, weightClass, plan, breathTicks, attackId, favoriteFoods, specialFoods,
                generalFoods, hoardItems, channel, melee, meleeReserved, scale, Set.of(),
                DEFAULT_MEAL_HEALTH, Immunity.NONE);
    }

    /**
     * The kinds of damage a species is immune to.
     *
     * @param fire fire damage
     * @param lava lava damage, checked separately from fire
     * @param spikes damage in the {@code faunaengine:spikes} tag
     */
    public record Immunity(boolean fire, boolean lava, boolean spikes) {

        public static final Immunity NONE = new Immunity(false, false, false);

        /** Whether the species is immune to this damage. */
        public boolean covers(DamageSource source) {
            // Lava is checked first because it also counts as fire damage. That way the lava flag
            // alone decides it: fire true and lava false still takes lava damage.
            if (source.is(DamageTypes.LAVA)) {
                return this.lava;
            }
            if (source.is(DamageTypeTags.IS_FIRE)) {
                return this.fire;
            }
            // The spikes tag is only consulted when the flag is set.
            return this.spikes && source.is(Spikes.TAG);
        }

        /** The {@code faunaengine:spikes} damage type tag, created on first use. */
        private static final class Spikes {
            /**
             * This holder class loads only when covers first reaches the spikes check, so the
             * TagKey is not created before then.
             */
            static final TagKey<DamageType> TAG =
                    TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("faunaengine", "spikes"));
        }

        /** Reads {@code body.immune}: the default is no immunity. */
        static Immunity parse(JsonObject body) {
            // A missing block reads as an empty object, so every flag is false. A present block
            // that is not an object throws.
            JsonObject immune = GsonHelper.getAsJsonObject(body, "immune", new JsonObject());
            return new Immunity(
                    GsonHelper.getAsBoolean(immune, "fire", false),
                    GsonHelper.getAsBoolean(immune, "lava", false),
                    GsonHelper.getAsBoolean(immune, "spikes", false));
        }
    }

    /**
     * A species' own progress bar, advanced by feeding.
     *
     * @param id       the bar's identity
     * @param match    the items that advance the bar
     * @param points   deposited per accepted feeding
     * @param cooldown the ticks between accepted feedings
     */
    public record SpeciesChannel(
            String id, TamingPredicate match, int points, int cooldown) {
    }

    private static final Logger LOGGER = Logs.get();

    /** The weight assumed when a species declares none. */
    public static final FaunaWeightClass DEFAULT_WEIGHT = FaunaWeightClass.MEDIUM;

    /** Whether a file is a species file at all: it has a body or identity block. */
    public static boolean isSpeciesFile(JsonObject root) {
        // Either block is enough. A file with neither holds nothing this parser reads.
        return root.has("body") || root.has("identity");
    }

    /**
     * Parses every species file — a bad one is logged and skipped; files whose
     * id starts with an underscore, and files that are not species files, are
     * skipped silently.
     */
    public static Map<String, SpeciesGameplayProfile> parseAll(Map<String, JsonObject> files) {
        Map<String, SpeciesGameplayProfile> profiles = new HashMap<>();
        files.forEach((id, root) -> {
            if (id.startsWith("_") || !isSpeciesFile(root)) {
                return;
            }
            try {
                // Results go into a HashMap, so a failing file leaves the others loaded and order
                // is not kept.
                profiles.put(id, parse(root));
            } catch (Exception e) {
                // Exception is caught broadly because enum lookups, JSON type errors and the
                // explicit checks all throw different types.
                LOGGER.error("[SpeciesGameplay] Failed to load the profile for {}: {}", id, e.getMessage(), e);
            }
        });
        return profiles;
    }

    /**
     * Parses one species file; invalid values throw an exception naming what is wrong.
     */
    public static SpeciesGameplayProfile parse(JsonObject root) {
        JsonObject identity = GsonHelper.getAsJsonObject(root, "identity", new JsonObject());
        // If present, the class must be a string, or parsing throws.
        String speciesClass = identity.has("class")
                ? GsonHelper.getAsString(identity, "class") : null;
        // An attack_id that does not parse becomes null silently, unlike melee entries, which
        // throw.
        ResourceLocation attackId = identity.has("attack_id")
                ? ResourceLocation.tryParse(GsonHelper.getAsString(identity, "attack_id")) : null;

        // Food lists drop unparsable ids and collapse duplicates, losing authored order. A
        // non-string entry such as an object still throws.
        Set<ResourceLocation> favoriteFoods = parseFoods(identity, "favorite_food");
        Set<ResourceLocation> specialFoods = parseFoods(identity, "special_food");
        Set<ResourceLocation> generalFoods = parseFoods(identity, "general_food");
        Set<ResourceLocation> hoardItems = parseFoods(identity, "hoard_item");

        // Melee keeps authored order and any duplicates.
        List<ResourceLocation> melee = parseIds(identity, "melee");
        // Duplicates collapse here. The set is immutable.
        Set<ResourceLocation> meleeReserved = Set.copyOf(parseIds(identity, "melee_reserved"));
        // A reserved attack must be one of the species' melee attacks.
        for (ResourceLocation held : meleeReserved) {
            // For example, melee ["a:bite"] with melee_reserved ["a:claw"] fails the whole
            // profile.
            if (!melee.contains(held)) {
                throw new IllegalArgumentException("identity.melee_reserved names " + held
                        + ", which identity.melee does not list");
            }
        }

        JsonObject body = GsonHelper.getAsJsonObject(root, "body", new JsonObject());
        // valueOf needs the exact constant name: "MEDIUM" works, "medium" throws and fails the
        // profile.
        FaunaWeightClass weightClass = body.has("weight")
                ? FaunaWeightClass.valueOf(GsonHelper.getAsString(body, "weight")) : null;
        FaunaBodyPlan plan = body.has("plan")
                ? FaunaBodyPlan.valueOf(GsonHelper.getAsString(body, "plan")) : null;
        // Negative values clamp to 0, so -20 reads as 0.
        int breathTicks = Math.max(0, GsonHelper.getAsInt(body, "breath_ticks", 0));
        float scale = GsonHelper.getAsFloat(body, "scale", 1.0f);
        // Written as a negated comparison so NaN is rejected along with 0 and negatives.
        if (!(scale > 0)) {
            throw new IllegalArgumentException("body.scale must be above 0, got " + scale);
        }

        // A channel value that is not an object throws. One without match yields no channel at
        // all.
        SpeciesChannel channel = root.has("channel")
                ? parseChannel(GsonHelper.getAsJsonObject(root, "channel")) : null;

        return new SpeciesGameplayProfile(speciesClass, weightClass, plan, breathTicks, attackId, favoriteFoods,
                specialFoods, generalFoods, hoardItems, channel, melee, meleeReserved, scale,
                parseFoods(identity, "disliked_food"), mealHealth(identity), Immunity.parse(body));
    }

    private static float mealHealth(JsonObject identity) {
        float meal = GsonHelper.getAsFloat(identity, "meal_health", DEFAULT_MEAL_HEALTH);
        // The same negated comparison rejects NaN, 0 and negatives. The default of 10 passes.
        if (!(meal > 0)) {
            throw new IllegalArgumentException("identity.meal_health must be above 0, got " + meal);
        }
        return meal;
    }

    /**
     * Reads a {@code channel} block; a block without a {@code match} yields no channel.
     */
    @Nullable
    private static SpeciesChannel parseChannel(com.google.gson.JsonObject json) {
        // An absent match is the only case this null check is shown to cover.
        TamingPredicate match = json.has("match")
                ? TamingPredicate.parse(GsonHelper.getAsJsonObject(json, "match")) : null;
        if (match == null) {
            return null;
        }
        return new SpeciesChannel(
                GsonHelper.getAsString(json, "id", "species_channel"),
                match,
                GsonHelper.getAsInt(json, "points", DEFAULT_CHANNEL_POINTS),
                GsonHelper.getAsInt(json, "cooldown", DEFAULT_CHANNEL_COOLDOWN));
    }

    /**
     * A list of ids the species names: every entry is checked, and one that is
     * not an id is an error naming itself.
     */
    private static List<ResourceLocation> parseIds(JsonObject identity, String key) {
        List<ResourceLocation> ids = new ArrayList<>();
        if (!identity.has(key)) {
            // An absent key yields an empty immutable list. A present value that is not an array
            // throws.
            return List.of();
        }
        for (JsonElement el : GsonHelper.getAsJsonArray(identity, key)) {
            // A non-string element throws from getAsString before tryParse sees it.
            ResourceLocation id = ResourceLocation.tryParse(el.getAsString());
            if (id == null) {
                throw new IllegalArgumentException("identity." + key + ": not an id: " + el);
            }
            ids.add(id);
        }
        // Copied so the record's list cannot be modified.
        return List.copyOf(ids);
    }

    private static Set<ResourceLocation> parseFoods(JsonObject identity, String key) {
        Set<ResourceLocation> foods = new HashSet<>();
        if (identity.has(key)) {
            JsonArray arr = GsonHelper.getAsJsonArray(identity, key);
            for (JsonElement el : arr) {
                ResourceLocation rl = ResourceLocation.tryParse(el.getAsString());
                if (rl != null) {
                    foods.add(rl);
                }
            }
        }
        return foods;
    }

}
