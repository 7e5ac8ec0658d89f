/*
 * Builds the localized lines and item icons that a dragon species' book pages show, drawn from its
 * spawn rules, fauna profile and gameplay profile and gated by what the local player's discovery
 * record has learned. The public section methods come in journal and data pairs (habitat, diet,
 * temperament, taming); each takes a discovery tier and reveals more at tiers 1 and 2. Habitat
 * text runs from spawns through regions, sharedWhen, signs, age, difficulty and colony, and these
 * turn spawn conditions into words through phrase. The rendering helpers at the end color values,
 * cap lists with an "and more" tail and join components. strip builds the one-line messages of the
 * taming loop from the same step wording the taming page uses.
 */
package net.lannefen.bookofdragons.client.gui.book.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.client.gui.hud.StripText;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.discovery.Lore;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.fauna.api.DayCycle;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.spawn.Placement;
import net.lannefen.liberanimalium.spawn.SpawnCondition;
import net.lannefen.liberanimalium.spawn.SpawnRule;
import net.lannefen.liberanimalium.spawn.SpawnRules;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Species-book text derived from data: habitat from spawn rules, diet and temperament from the
 * fauna and gameplay profiles, taming from its pool and act matrix. Conditions that have no
 * phrase are left out rather than guessed.
 */
public final class SpeciesFacts {
    /**
     * Every locale key this class builds starts with this prefix; name() spells the same text out
     * literally for its tag and structure keys.
     */
    private static final String PREFIX = "book.bookofdragons.";
    /** Ink for a fact learned in the field, and a softer tone for a hint. */
    public static final int INK_DATA = 0x99201E;
    /**
     * Applied by hint() to the find and learn nudges at the foot of the data pages.
     */
    private static final int INK_HINT = 0x8A7A62;

    /** Spawn conditions that describe WHEN a dragon is abroad. */
    private static final Set<String> WHEN_KINDS = Set.of(
            "dimension", "time", "moon", "weather", "world_age", "difficulty",
            "player_distance", "from_world_spawn", "advancement", "kin_nearby", "creatures_nearby");

    /** The six temperament traits, in display order. */
    public static final List<String> TRAITS = List.of(
            "aggression", "bravery", "dominance", "energy", "nervousness", "sympathy");

    /**
     * Passed as a list cap to mean no cap: the list loops stop at items.size() first, so nothing
     * is ever cut off.
     */
    private static final int ALL = Integer.MAX_VALUE;
    /**
     * Caps how many item icons knownFoods and knownTreasures return.
     */
    private static final int ICONS = 4;

    /**
     * Static helpers only, never instantiated.
     */
    private SpeciesFacts() {
    }

    /**
     * The local player's discovery record, or null when there is no client player or the store
     * holds nothing for them.
     */
    @Nullable
    private static DragonDiscoveryData book() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null
                ? null
                : DiscoveryStore.get(minecraft.player).orElse(null);
    }

    /** Discovery tier of the species; 0 without a player. */
    public static int tier(DragonType type) {
        DragonDiscoveryData data = book();
        return data == null ? 0 : Lore.tier(data, type);
    }

    /** Discovery progress in 0..1; 0 without a player. */
    public static float progress(DragonType type) {
        DragonDiscoveryData data = book();
        return data == null ? 0F : Lore.progress(data, type);
    }

    /**
     * Learned fact strings for the species. This class reads the prefixes "food:", "dislike:",
     * "gift:" and "ask:" and the facts "seen:prey", "seen:fear" and "seen:foe". Without a player
     * the set is empty, so every row gated on it disappears.
     */
    private static Set<String> known(DragonType type) {
        DragonDiscoveryData data = book();
        return data == null ? Set.of() : Lore.known(data, type);
    }

    /**
     * The tier-2 callers pass tier >= 2 as sure; both keys get the same arguments, so the hedged
     * translation must take the same placeholders.
     */
    private static Component say(boolean sure, String certain, String uncertain, Object... args) {
        return Component.translatable(sure ? certain : uncertain, args);
    }

    /**
     * The serialized name keys both the fauna and the gameplay registries.
     */
    private static String id(DragonType type) {
        return type.getSerializedName();
    }

    /**
     * The section methods use the result directly without a null check; strip looks up its own
     * profile and checks for null.
     */
    private static SpeciesProfile profile(DragonType type) {
        return SpeciesProfiles.get(id(type));
    }

    /**
     * May be null; the diet sections then show only the unseen line or the bare title, and the
     * taming step wording does not need it.
     */
    @Nullable
    private static SpeciesGameplayProfile gameplay(DragonType type) {
        return SpeciesGameplayRegistry.getProfile(id(type));
    }

    /** The pre-discovery line every unread page shows. */
    private static List<Component> unseen() {
        return List.of(Component.translatable(PREFIX + "journal.unseen"));
    }

    // ----------------------------------------------------------- every rule of one species

    private static List<SpawnRule> spawns(DragonType type) {
        List<SpawnRule> out = new ArrayList<>();
        for (SpawnRule rule : SpawnRules.of("bookofdragons")) {
            if (rule.type() == type.getEntityType() && rule.variant() == null) out.add(rule);
        }
        return out;
    }

    // ----------------------------------------------------------------- Habitat

    /** Journal lines: where it lives, then from tier 2 the when, signs, colony, age and difficulty. */
    public static List<Component> habitatJournal(DragonType type, int tier) {
        List<SpawnRule> spawns = spawns(type);
        // The shared-condition helpers below read spawns.get(0), so this early return also keeps
        // them off an empty list.
        if (spawns.isEmpty()) return unseen();

        List<Component> out = new ArrayList<>();
        String key = tier < 1 ? "journal.habitat.tales" : "journal.habitat.found";
        out.add(Component.translatable(PREFIX + key,
                list(regions(spawns), 3, SpeciesFacts::ink, "land")));
        // Below tier 2 the reader gets only the where.
        if (tier < 2) return out;

        // the when: conditions shared by every rule
        List<Component> shared = sharedWhen(spawns, type);
        if (!shared.isEmpty()) {
            out.add(Component.translatable(PREFIX + "journal.habitat.when",
                    plain(shared, 3, SpeciesFacts::ink)));
        }
        List<Component> signs = signs(spawns, type);
        if (!signs.isEmpty()) {
            out.add(Component.translatable(PREFIX + "journal.habitat.signs",
                    plain(signs, 3, SpeciesFacts::ink)));
        }
        // Only whether a colony beacon exists is told here; its numbers appear on the data page.
        if (colony(spawns) != null) {
            out.add(Component.translatable(PREFIX + "journal.habitat.colony"));
        }
        // Zero means at least one rule needs no world age, so the line is left out.
        long age = age(spawns);
        if (age > 0) out.add(Component.translatable(PREFIX + "journal.habitat.age", ink(Component.literal(String.valueOf(age)))));
        Difficulty rank = difficulty(spawns);
        if (rank != null) out.add(Component.translatable(PREFIX + "journal.habitat.difficulty", ink(rank.getDisplayName())));
        return out;
    }

    /** The full data view: one line per spawn rule, then the shared lines. */
    public static List<Component> habitatData(DragonType type, int tier) {
        List<Component> out = new ArrayList<>();
        out.add(title("habitat"));
        List<SpawnRule> spawns = spawns(type);
        if (spawns.isEmpty()) return out;

        // Below tier 2 the data page lists every region name uncapped, then a hint: "find" at tier
        // 0 and "learn" at tier 1.
        if (tier < 2) {
            List<Component> names = new ArrayList<>();
            for (Named n : regions(spawns)) names.add(n.name());
            out.add(row(Component.translatable(PREFIX + "data.regions"), names, ", "));
            out.add(hint(tier < 1
                    ? Component.translatable(PREFIX + "data.hint.find")
                    : Component.translatable(PREFIX + "data.hint.learn")));
            return out;
        }

        // shared conditions live once, in When; rules list only what sets them apart
        Set<String> shared = strings(sharedWhen(spawns, type));
        for (SpawnRule rule : spawns) {
            List<Component> parts = new ArrayList<>();
            parts.add(Component.translatable(PREFIX + "field.place."
                    + rule.placement().name().toLowerCase(Locale.ROOT)));
            // World age and difficulty are skipped here because each gets its own row after the
            // rule lines.
            for (SpawnCondition condition : rule.conditions()) {
                if (condition instanceof SpawnCondition.WorldAge
                        || condition instanceof SpawnCondition.DifficultyAtLeast) continue;
                Component line = phrase(condition, type, ALL);
                // Conditions without a phrase, such as a dimension or a "none" fluid, leave no
                // trace in the row.
                if (line == null || shared.contains(line.getString())) continue;
                parts.add(line);
            }
            // Each rule row starts with its placement word and lists only the conditions that set
            // it apart.
            out.add(row(placeLabel(rule), parts, ", "));
        }
        List<Component> when = sharedWhen(spawns, type);
        if (!when.isEmpty()) out.add(row(Component.translatable(PREFIX + "data.when"), when, ", "));
        long age = age(spawns);
        if (age > 0) out.add(row(Component.translatable(PREFIX + "data.from_day"),
                List.of(Component.literal(String.valueOf(age))), ", "));
        Difficulty rank = difficulty(spawns);
        if (rank != null) out.add(row(Component.translatable(PREFIX + "data.difficulty"),
                List.of(rank.getDisplayName()), ", "));
        // Only the first rule's beacon is shown; beacons on later rules are not looked at.
        SpawnRule.Beacon beacon = colony(spawns);
        if (beacon != null) out.add(row(Component.translatable(PREFIX + "data.colony"),
                List.of(Component.translatable(PREFIX + "data.colony.value",
                        beacon.maxKin(), beacon.radius())), ", "));
        List<Component> signs = signs(spawns, type);
        if (!signs.isEmpty()) out.add(row(Component.translatable(PREFIX + "data.more_often"), signs, ", "));
        return out;
    }

    /** A rule's label from the last segment of its id, translated when a key exists, else capitalized. */
    private static Component placeLabel(SpawnRule rule) {
        String path = rule.id().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String words = name.replace('_', ' ');
        String nice = words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
        return Component.translatableWithFallback(PREFIX + "place." + name, nice);
    }

    /**
     * A display name paired with a kind word; the kind picks the "and more" wording and the
     * habitat icon family.
     */
    private record Named(Component name, String kind) { }

    /** The regions of every rule, merged round-robin without repeats so each rule is represented early. */
    private static List<Named> regions(List<SpawnRule> spawns) {
        List<List<Named>> places = new ArrayList<>();
        for (SpawnRule rule : spawns) places.add(regionsOf(rule));
        List<Named> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; ; i++) {
            boolean more = false;
            for (List<Named> place : places) {
                if (i >= place.size()) continue;
                more = true;
                if (seen.add(place.get(i).name().getString())) out.add(place.get(i));
            }
            if (!more) return out;
        }
    }

    /** The place one rule keeps to: its biomes, else the conditions that bound it. */
    private static List<Named> regionsOf(SpawnRule rule) {
        List<Named> out = new ArrayList<>();
        for (SpawnCondition condition : rule.conditions()) {
            if (condition instanceof SpawnCondition.BiomeIs is) {
                // present() returns every ref when none match the level, so a biome condition with
                // refs never yields an empty region list.
                for (SpawnCondition.Ref ref : present(is.refs())) {
                    out.add(new Named(name(ref.id(), ref.tag(), "biome"), landKind(ref)));
                }
            }
        }
        if (!out.isEmpty()) return out;
        // no biome named: speak the first condition that bounds it
        for (SpawnCondition condition : rule.conditions()) {
            if (condition instanceof SpawnCondition.Temperature temperature) {
                // Example: a minimum of 1.6 with precipitation "none" is "hot_dry", which reads as
                // the "dry" kind, while "other" falls to "wild".
                String climate = climate(temperature);
                String kind = switch (climate) {
                    case "cold" -> "cold";
                    case "hot_dry", "hot" -> "dry";
                    case "warm" -> "lush";
                    default -> "wild";
                };
                return List.of(new Named(Component.translatable(PREFIX + "region.climate." + climate), kind));
            }
            if (condition instanceof SpawnCondition.Weather weather) {
                return List.of(new Named(Component.translatable(PREFIX + "region.weather." + weather.kind()),
                        weather.kind().equals("thunder") ? "high" : "wild"));
            }
            // A roost condition with an empty kind is passed over, so the loop goes on to later
            // conditions.
            if (condition instanceof SpawnCondition.NearRoost roost && !roost.kind().isEmpty()) {
                String kind = switch (roost.kind()) {
                    case "cliff" -> "high";
                    case "cave" -> "cave";
                    case "glade" -> "wood";
                    case "wetland" -> "wet";
                    case "barrens" -> "dry";
                    default -> "wild";
                };
                return List.of(new Named(Component.translatable(PREFIX + "region.roost", roost(roost.kind())), kind));
            }
        }
        // Any below-surface condition whose minimum is at least 30 marks the rule as deep; only a
        // CAVE placement then uses the "cave_deep" key.
        boolean deep = false;
        for (SpawnCondition condition : rule.conditions()) {
            if (condition instanceof SpawnCondition.BelowSurface below && below.range().min() >= 30) deep = true;
        }
        String ground = rule.placement() == Placement.CAVE && deep
                ? "cave_deep"
                : rule.placement().name().toLowerCase(Locale.ROOT);
        return List.of(new Named(Component.translatable(PREFIX + "region." + ground),
                rule.placement() == Placement.CAVE ? "cave" : "wild"));
    }

    /** The icon family of the land a dragon keeps to most, weighted by spawn-rule weight. */
    public static String habitatKind(DragonType type) {
        Map<String, Double> weight = new HashMap<>();
        for (SpawnRule rule : spawns(type)) {
            if (rule.placement() == Placement.CAVE) {
                weight.merge("cave", (double) rule.weight(), Double::sum);
                continue;
            }
            List<Named> lands = regionsOf(rule);
            for (Named land : lands) {
                weight.merge(HabitatIcon.family(land.kind()),
                        (double) rule.weight() / lands.size(), Double::sum);
            }
        }
        String best = "wild";
        double most = 0;
        for (Map.Entry<String, Double> e : weight.entrySet()) {
            if (e.getValue() > most) {
                most = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    /** The biome references the current level actually holds; all of them when none are present. */
    private static List<SpawnCondition.Ref> present(List<SpawnCondition.Ref> refs) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return refs;
        Registry<Biome> biomes = minecraft.level.registryAccess().registryOrThrow(Registries.BIOME);
        List<SpawnCondition.Ref> out = new ArrayList<>();
        for (SpawnCondition.Ref ref : refs) {
            boolean here = ref.tag()
                    ? biomes.getTag(TagKey.create(Registries.BIOME, ref.id()))
                            .map(set -> set.size() > 0).orElse(false)
                    : biomes.containsKey(ref.id());
            if (here) out.add(ref);
        }
        return out.isEmpty() ? refs : out;
    }

    /** The kind of land a biome or tag names, read from the level's own biome registry. */
    private static String landKind(SpawnCondition.Ref ref) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return "wild";
        Registry<Biome> biomes = minecraft.level.registryAccess().registryOrThrow(Registries.BIOME);
        List<String> kinds = new ArrayList<>();
        if (ref.tag()) {
            biomes.getTag(TagKey.create(Registries.BIOME, ref.id()))
                    .ifPresent(set -> set.forEach(b -> kinds.add(landKind(b))));
        } else {
            biomes.getHolder(ResourceKey.create(Registries.BIOME, ref.id()))
                    .ifPresent(b -> kinds.add(landKind(b)));
        }
        return majority(kinds, "wild");
    }

    /**
     * The checks run in order and the first match wins: a cold ocean reads "sea", and a dry jungle
     * reads "dry" because precipitation is tested before the jungle tag. The 0.3 cut on base
     * temperature decides "cold".
     */
    private static String landKind(Holder<Biome> b) {
        if (b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_DEEP_OCEAN)) return "sea";
        if (b.is(BiomeTags.IS_BEACH)) return "shore";
        if (b.is(BiomeTags.IS_RIVER)) return "river";
        if (b.is(Biomes.SWAMP) || b.is(Biomes.MANGROVE_SWAMP)) return "wet";
        if (b.value().getBaseTemperature() < 0.3F) return "cold";
        if (!b.value().hasPrecipitation()) return "dry";
        if (b.is(BiomeTags.IS_JUNGLE)) return "lush";
        if (b.is(BiomeTags.IS_FOREST) || b.is(BiomeTags.IS_TAIGA)) return "wood";
        if (b.is(BiomeTags.IS_MOUNTAIN) || b.is(BiomeTags.IS_HILL)) return "high";
        return "wild";
    }

    /** Conditions that describe WHEN, apart from world age and difficulty which get their own lines. */
    private static boolean whenKind(SpawnCondition c) {
        return WHEN_KINDS.contains(c.name())
                && !(c instanceof SpawnCondition.WorldAge)
                && !(c instanceof SpawnCondition.DifficultyAtLeast);
    }

    /** When conditions every rule agrees on, in the order the first rule speaks them. */
    private static List<Component> sharedWhen(List<SpawnRule> spawns, DragonType type) {
        List<Component> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (SpawnCondition condition : spawns.get(0).conditions()) {
            if (!whenKind(condition)) continue;
            Component line = phrase(condition, type, ALL);
            if (line == null || !seen.add(line.getString())) continue;
            boolean everywhere = true;
            for (SpawnRule other : spawns) {
                boolean has = false;
                for (SpawnCondition oc : other.conditions()) {
                    Component ol = whenKind(oc) ? phrase(oc, type, ALL) : null;
                    if (ol != null && ol.getString().equals(line.getString())) has = true;
                }
                everywhere &= has;
            }
            if (everywhere) out.add(line);
        }
        return out;
    }

    /**
     * The special conditions of every rule, in rule order, each naming at most three things and
     * deduplicated by text; both pages show them as what makes the dragon more common.
     */
    private static List<Component> signs(List<SpawnRule> spawns, DragonType type) {
        List<Component> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (SpawnRule rule : spawns) {
            for (SpawnRule.Special special : rule.specials()) {
                Component line = phrase(special.condition(), type, 3);
                if (line != null && seen.add(line.getString())) out.add(line);
            }
        }
        return out;
    }

    /** The fewest world days any rule requires; 0 when it is abroad from the start. */
    private static long age(List<SpawnRule> spawns) {
        long out = Long.MAX_VALUE;
        for (SpawnRule rule : spawns) {
            long days = 0;
            for (SpawnCondition c : rule.conditions()) {
                if (c instanceof SpawnCondition.WorldAge age) days = age.minDays();
            }
            out = Math.min(out, days);
        }
        return out == Long.MAX_VALUE ? 0 : out;
    }

    /** The lowest minimum difficulty across rules; null when any rule has none. */
    @Nullable
    private static Difficulty difficulty(List<SpawnRule> spawns) {
        Difficulty out = null;
        for (SpawnRule rule : spawns) {
            Difficulty min = null;
            for (SpawnCondition c : rule.conditions()) {
                if (c instanceof SpawnCondition.DifficultyAtLeast at) min = at.min();
            }
            if (min == null) return null;
            if (out == null || min.getId() < out.getId()) out = min;
        }
        return out;
    }

    /**
     * Rules are scanned in order and the first beacon found is returned.
     */
    @Nullable
    private static SpawnRule.Beacon colony(List<SpawnRule> spawns) {
        for (SpawnRule rule : spawns) {
            if (rule.beacon() != null) return rule.beacon();
        }
        return null;
    }

    /**
     * One condition spoken to a reader, or {@code null} for a condition that has no phrase
     * (dimension, no fluid, or an unknown kind).
     *
     * @param cap how many named things a list keeps before it falls back to "and more"
     *        ({@link Integer#MAX_VALUE} for none)
     */
    @Nullable
    static Component phrase(SpawnCondition c, DragonType type, int cap) {
        String p = PREFIX + "cond.";
        // Dimension conditions have no phrase, so they never show on a page.
        if (c instanceof SpawnCondition.DimensionIs) return null;
        if (c instanceof SpawnCondition.BiomeIs is) return Component.translatable(p + "biome", names(present(is.refs()), "biome", cap));
        if (c instanceof SpawnCondition.AboveGround ag) return range(p + "above_ground", ag.range());
        if (c instanceof SpawnCondition.BelowSurface bs) return range(p + "below_surface", bs.range());
        if (c instanceof SpawnCondition.Y y) return range(p + "y", y.range());
        if (c instanceof SpawnCondition.Sky sky) return Component.translatable(p + "sky." + (sky.exposed() ? "exposed" : "sheltered"));
        // A block-light band whose maximum is zero or less reads as darkness; any other light
        // condition gets the generic light line.
        if (c instanceof SpawnCondition.Light light) return Component.translatable(p + (light.block().max() <= 0 ? "light.dark" : "light"));
        // A habit-based time condition is relative to the species. Example: a NIGHT species asking
        // for "active" gives night == wantNight and reads night; a DAY species asking for "active"
        // reads day; any other habit word flips the answer.
        if (c instanceof SpawnCondition.Time time) {
            if (!time.habit().isEmpty()) {
                // "active" means the species' own waking hours, the opposite otherwise
                boolean night = profile(type).habit() == DayCycle.Habit.NIGHT;
                boolean wantNight = time.habit().equals("active");
                return Component.translatable(p + "time." + (night == wantNight ? "night" : "day"));
            }
            // Only a single window is classed: [13000, 23000] starts at or past 12000 and reads
            // night, [0, 12000] ends at or before 13000 and reads day. Night is tested first, so
            // [12000, 13000] reads night; two or more windows get the generic windows line.
            if (time.windows().size() == 1 && time.windows().get(0)[0] >= 12000) {
                return Component.translatable(p + "time.night");
            }
            if (time.windows().size() == 1 && time.windows().get(0)[1] <= 13000) {
                return Component.translatable(p + "time.day");
            }
            return Component.translatable(p + "time.windows");
        }
        if (c instanceof SpawnCondition.Moon moon) {
            // The phase set must equal {0} or {4} exactly; {0, 4} or any other set reads as
            // "other".
            if (moon.phases().equals(Set.of(0))) return Component.translatable(p + "moon.full");
            if (moon.phases().equals(Set.of(4))) return Component.translatable(p + "moon.new");
            return Component.translatable(p + "moon.other");
        }
        if (c instanceof SpawnCondition.Weather weather) return Component.translatable(p + "weather." + weather.kind());
        if (c instanceof SpawnCondition.Temperature temperature) {
            return Component.translatable(p + "temperature." + climate(temperature));
        }
        if (c instanceof SpawnCondition.BlockBelow below) return Component.translatable(p + "block_below", names(below.refs(), "block", cap));
        if (c instanceof SpawnCondition.NearbyBlock near) return Component.translatable(p + "nearby_block", names(near.refs(), "block", cap));
        // A "none" fluid gets no phrase and drops out of rows and shared lines.
        if (c instanceof SpawnCondition.Fluid fluid) {
            return fluid.kind().equals("none") ? null : Component.translatable(p + "fluid." + fluid.kind());
        }
        if (c instanceof SpawnCondition.StructureAt at) return Component.translatable(p + "structure", names(at.refs(), "structure", cap));
        // Only the first ref is named; without a locale key its path is shown with underscores as
        // spaces.
        if (c instanceof SpawnCondition.Poi poi) {
            return Component.translatable(p + "poi", Component.translatableWithFallback(
                    PREFIX + "poi." + poi.refs().get(0).id().getPath(),
                    poi.refs().get(0).id().getPath().replace('_', ' ')));
        }
        // An empty kind reads as any roost; otherwise the empty flag picks the wording for an
        // unoccupied roost.
        if (c instanceof SpawnCondition.NearRoost roost) {
            if (roost.kind().isEmpty()) return Component.translatable(p + "near_roost.any");
            return Component.translatable(p + (roost.empty() ? "near_roost.empty" : "near_roost"),
                    roost(roost.kind()));
        }
        if (c instanceof SpawnCondition.KinNearby kin) {
            // A maximum count of zero or less means the rule wants no kin near; anything higher
            // reads as some.
            return Component.translatable(p + (kin.count().max() <= 0 ? "kin_nearby.none" : "kin_nearby.some"));
        }
        if (c instanceof SpawnCondition.CreaturesNearby near) {
            return Component.translatable(p + (near.max() <= 0 ? "creatures_nearby.none" : "creatures_nearby.few"));
        }
        if (c instanceof SpawnCondition.PlayerDistance) return Component.translatable(p + "player_distance");
        if (c instanceof SpawnCondition.FromWorldSpawn) return Component.translatable(p + "from_world_spawn");
        if (c instanceof SpawnCondition.WorldAge age) return Component.translatable(p + "world_age", age.minDays());
        if (c instanceof SpawnCondition.DifficultyAtLeast at) return Component.translatable(p + "difficulty", at.min().getDisplayName());
        if (c instanceof SpawnCondition.Advancement) return Component.translatable(p + "advancement");
        if (c instanceof SpawnCondition.Slope) return Component.translatable(p + "slope");
        if (c instanceof SpawnCondition.CaveSize) return Component.translatable(p + "cave_size");
        return null;
    }

    /** The climate word a temperature range reads as — one classification shared by place and when. */
    private static String climate(SpawnCondition.Temperature temperature) {
        if (temperature.range().min() >= 1.5) {
            return "none".equals(temperature.precipitation()) ? "hot_dry" : "hot";
        }
        if (temperature.range().min() >= 0.8) return "warm";
        if (temperature.range().max() <= 0.3) return "cold";
        return "other";
    }

    /** A roost kind through its locale key, falling back to the raw kind. */
    private static Component roost(String kind) {
        return Component.translatableWithFallback(PREFIX + "roost." + kind, kind);
    }

    /**
     * Picks ".range", ".min" or ".max" by which ends are finite; bounds are cast to int, so 40.7
     * shows as 40. Example: minimum 40 with an infinite maximum gives the ".min" key with 40.
     */
    private static Component range(String key, SpawnCondition.Range range) {
        boolean min = Double.isFinite(range.min());
        boolean max = Double.isFinite(range.max());
        if (min && max) return Component.translatable(key + ".range", (int) range.min(), (int) range.max());
        if (min) return Component.translatable(key + ".min", (int) range.min());
        return Component.translatable(key + ".max", (int) range.max());
    }

    /** Named things as sentence items; #tag and namespace:path references read the same way. */
    private static Component names(List<SpawnCondition.Ref> refs, String kind, int cap) {
        List<Component> names = new ArrayList<>();
        for (SpawnCondition.Ref ref : refs) names.add(name(ref.id(), ref.tag(), kind));
        return plain(names, cap, UnaryOperator.identity());
    }

    /**
     * The fallback drops every "is_" and turns underscores into spaces: a tag
     * "minecraft:is_forest" falls back to "forest" under the key
     * "book.bookofdragons.tag.minecraft.is_forest". Biomes use the game's own biome keys, blocks
     * and items their registry names, and any other kind the structure key built from the path
     * alone.
     */
    private static Component name(ResourceLocation id, boolean tag, String kind) {
        String fallback = id.getPath().replace("is_", "").replace('_', ' ');
        if (tag) {
            return Component.translatableWithFallback("book.bookofdragons.tag." + id.getNamespace() + "." + id.getPath(), fallback);
        }
        return switch (kind) {
            case "biome" -> Component.translatableWithFallback("biome." + id.getNamespace() + "." + id.getPath(), fallback);
            case "block" -> BuiltInRegistries.BLOCK.containsKey(id)
                    ? BuiltInRegistries.BLOCK.get(id).getName()
                    : Component.literal(fallback);
            case "item" -> BuiltInRegistries.ITEM.containsKey(id)
                    ? new ItemStack(BuiltInRegistries.ITEM.get(id)).getHoverName()
                    : Component.literal(fallback);
            default -> Component.translatableWithFallback("book.bookofdragons.structure." + id.getPath(), fallback);
        };
    }

    // ------------------------------------------------------------------ Diet

    /** The journal: tier-0 rumor of the meal, then what it eats and, learned, its quarry. */
    public static List<Component> dietJournal(DragonType type, int tier) {
        SpeciesGameplayProfile profile = gameplay(type);
        if (profile == null) return unseen();

        List<Component> out = new ArrayList<>();
        Component meat = ink(Component.translatable(PREFIX + "journal.word.meat"));
        if (tier < 1) {
            out.add(Component.translatable(PREFIX + "journal.diet.tales", meat));
            return out;
        }

        Set<String> known = known(type);
        boolean sure = tier >= 2;
        boolean learned = known.contains("seen:prey");
        List<Named> prey = learned ? targets(type, RelationType.EATS) : List.of();
        if (!prey.isEmpty()) {
            out.add(Component.translatable(PREFIX + "journal.diet.eats_hunts",
                    meat, list(prey, 2, SpeciesFacts::ink, "beast")));
        } else {
            out.add(say(sure, PREFIX + "journal.diet.eats", PREFIX + "journal.diet.eats.unsure", meat));
        }
        return out;
    }

    /** The full data view: learned favorites, treats and dislikes, the staple, and what it hunts. */
    public static List<Component> dietData(DragonType type, int tier) {
        List<Component> out = new ArrayList<>();
        out.add(title("diet"));
        SpeciesGameplayProfile profile = gameplay(type);
        if (profile == null) return out;

        List<Component> staple = List.of(Component.translatable(PREFIX + "journal.word.meat"));
        if (tier < 1) {
            addRow(out, Component.translatable(PREFIX + "data.taming_food"), staple);
            out.add(hint(Component.translatable(PREFIX + "data.hint.find")));
            return out;
        }

        Set<String> known = known(type);
        addRow(out, Component.translatable(PREFIX + "data.favorite"), names(foods(profile.favoriteFoods(), known, "food:")));
        addRow(out, Component.translatable(PREFIX + "data.treat"), names(foods(profile.specialFoods(), known, "food:")));
        addRow(out, Component.translatable(PREFIX + "data.dislikes"), names(foods(profile.dislikedFoods(), known, "dislike:")));
        addRow(out, Component.translatable(PREFIX + "data.staple"), staple);
        if (known.contains("seen:prey")) addRow(out, Component.translatable(PREFIX + "data.hunts"), names(targets(type, RelationType.EATS)));

        // Complete means every food from Lore.foods and every disliked food has been learned;
        // below tier 2 or while anything is missing, the learn hint stays.
        boolean complete = true;
        for (ResourceLocation id : Lore.foods(profile)) complete &= known.contains("food:" + id);
        for (ResourceLocation id : profile.dislikedFoods()) complete &= known.contains("dislike:" + id);
        if (tier < 2 || !complete) {
            out.add(hint(Component.translatable(PREFIX + "data.hint.learn")));
        }
        return out;
    }

    /** Learned food items, for marked slots (max 4). */
    public static List<ItemStack> knownFoods(DragonType type) {
        SpeciesGameplayProfile profile = gameplay(type);
        if (profile == null) return List.of();
        Set<String> known = known(type);
        List<ItemStack> out = new ArrayList<>();
        for (ResourceLocation id : Lore.foods(profile)) {
            if (out.size() >= ICONS || !known.contains("food:" + id)) continue;
            add(out, id);
        }
        return out;
    }

    /** Whether any of the species' favorite foods has been learned. */
    public static boolean knowsFavorite(DragonType type) {
        SpeciesGameplayProfile profile = gameplay(type);
        if (profile == null) return false;
        Set<String> known = known(type);
        for (ResourceLocation id : profile.favoriteFoods()) {
            if (known.contains("food:" + id)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ Hoard

    /** Treasure gifts the player learned of, for marked slots (max 4). */
    public static List<ItemStack> knownTreasures(DragonType type) {
        SpeciesGameplayProfile profile = gameplay(type);
        if (profile == null) return List.of();
        Set<String> known = known(type);
        List<ItemStack> out = new ArrayList<>();
        for (ResourceLocation id : Lore.sorted(profile.hoardItems())) {
            if (out.size() >= ICONS || !known.contains("gift:" + id)) continue;
            add(out, id);
        }
        return out;
    }

    /**
     * An unknown id resolves to air in the game's defaulted item registry, and air is never added.
     */
    private static void add(List<ItemStack> out, ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item != Items.AIR) out.add(new ItemStack(item));
    }

    /**
     * Sorted through Lore so lists come out in a stable order.
     */
    private static List<ItemStack> items(Set<ResourceLocation> ids) {
        List<ItemStack> out = new ArrayList<>();
        for (ResourceLocation id : Lore.sorted(ids)) add(out, id);
        return out;
    }

    /**
     * Fish items get the "fish" kind and everything else "any", matching the two food tails listed
     * in moreKeys.
     */
    private static List<Named> foods(Set<ResourceLocation> ids) {
        List<Named> out = new ArrayList<>();
        for (ItemStack stack : items(ids)) {
            out.add(new Named(stack.getHoverName(), stack.is(ItemTags.FISHES) ? "fish" : "any"));
        }
        return out;
    }

    /** Learned foods, by name. */
    private static List<Named> foods(Set<ResourceLocation> ids, Set<String> known, String fact) {
        Set<ResourceLocation> learned = new java.util.HashSet<>();
        for (ResourceLocation id : ids) {
            if (known.contains(fact + id)) learned.add(id);
        }
        return foods(learned);
    }

    // ------------------------------------------------------------ Temperament

    /** The journal: tier-0 rumor of how it treats people, then manner, home ground and fears. */
    public static List<Component> temperamentJournal(DragonType type, int tier) {
        SpeciesProfile profile = profile(type);
        RelationType human = relationTo(profile, "minecraft:player");
        if (tier < 1) {
            String rumor = human == null ? "none" : word(human);
            return List.of(Component.translatable(PREFIX + "journal.temper.rumor." + rumor));
        }

        List<Component> out = new ArrayList<>();
        boolean night = profile.habit() == DayCycle.Habit.NIGHT;
        RelationType kin = relationTo(profile, "#fauna:same_species");
        boolean sure = tier >= 2;
        out.add(say(sure, PREFIX + "journal.temper.open", PREFIX + "journal.temper.open.unsure",
                Component.translatable(PREFIX + "journal.temper.habit." + (night ? "night" : "day"),
                        ink(Component.translatable(PREFIX + "journal.word." + (night ? "night" : "day")))),
                Component.translatable(PREFIX + "journal.temper.kin." + (kin == null ? "none" : word(kin)))));

        // Territory counts only when the flag is set and the radius is above zero; the radius is
        // rounded for display.
        boolean territorial = profile.social().territorial() && profile.social().territoryRadius() > 0;
        Component radius = ink(Component.literal(String.valueOf(Math.round(profile.social().territoryRadius()))));
        // People with territory, people alone, territory alone, or neither: each case has its own
        // key, with the sure and hedged forms picked by tier.
        if (human != null) {
            Component attitude = Component.translatable(PREFIX + "journal.temper.people." + word(human));
            out.add(territorial
                    ? say(sure, PREFIX + "journal.temper.people_ground", PREFIX + "journal.temper.people_ground.unsure",
                            attitude, radius)
                    : say(sure, PREFIX + "journal.temper.people_only", PREFIX + "journal.temper.people_only.unsure", attitude));
        } else if (territorial) {
            out.add(say(sure, PREFIX + "journal.temper.ground", PREFIX + "journal.temper.ground.unsure", radius));
        }

        Set<String> known = known(type);
        if (tier >= 1) {
            // Fears and foes show only once "seen:fear" and "seen:foe" are learned, each capped at
            // two names with a "beast" tail, and they share a line when both are known.
            List<Named> fear = known.contains("seen:fear") ? targets(type, RelationType.AFRAID) : List.of();
            List<Named> foe = known.contains("seen:foe") ? targets(type, RelationType.ATTACKS) : List.of();
            Component fears = list(fear, 2, SpeciesFacts::ink, "beast");
            Component foes = list(foe, 2, SpeciesFacts::ink, "beast");
            if (!fear.isEmpty() && !foe.isEmpty()) {
                out.add(Component.translatable(PREFIX + "journal.temper.fears_foes", fears, foes));
            } else if (!fear.isEmpty()) {
                out.add(Component.translatable(PREFIX + "journal.temper.fears", fears));
            } else if (!foe.isEmpty()) {
                out.add(Component.translatable(PREFIX + "journal.temper.foes", foes));
            }
        }
        return out;
    }

    /**
     * The relation's enum name in lower case closes the locale key, as in ".people.attacks".
     */
    private static String word(RelationType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    /** Trait band midpoints in {@link #TRAITS} order, or -1 where this species has none. */
    public static float[] traits(DragonType type) {
        Map<String, float[]> bands = profile(type).traits();
        float[] out = new float[TRAITS.size()];
        for (int i = 0; i < TRAITS.size(); i++) {
            float[] band = bands.get(TRAITS.get(i));
            out[i] = band == null ? -1F : (band[0] + band[1]) / 2F;
        }
        return out;
    }

    @Nullable
    private static RelationType relationTo(SpeciesProfile profile, String target) {
        for (SpeciesProfile.RelationRule rule : profile.relations()) {
            if (rule.targets().equals(target)) return rule.type();
        }
        return null;
    }

    /** Creatures of one relation by name and kind, excluding players and the species' own kin. */
    private static List<Named> targets(DragonType type, RelationType relation) {
        List<Named> out = new ArrayList<>();
        for (SpeciesProfile.RelationRule rule : profile(type).relations()) {
            if (rule.type() != relation) continue;
            if (rule.targets().equals("minecraft:player") || rule.targets().equals("#fauna:same_species")) continue;
            boolean tag = rule.targets().startsWith("#");
            ResourceLocation id = ResourceLocation.tryParse(tag ? rule.targets().substring(1) : rule.targets());
            if (id == null) continue;
            if (tag) {
                List<String> kinds = new ArrayList<>();
                BuiltInRegistries.ENTITY_TYPE.getTag(TagKey.create(Registries.ENTITY_TYPE, id))
                        .ifPresent(set -> set.forEach(e -> kinds.add(creatureKind(e.value()))));
                out.add(new Named(name(id, true, "entity"), majority(kinds, "any")));
            } else if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                EntityType<?> entity = BuiltInRegistries.ENTITY_TYPE.get(id);
                out.add(new Named(entity.getDescription(), creatureKind(entity)));
            }
        }
        return out;
    }

    /**
     * The namespace test comes first, so this mod's entities read as "dragon" whatever their spawn
     * category; other categories map by name, and unknown ones read as "any".
     */
    private static String creatureKind(EntityType<?> entity) {
        // this mod's own entities count as dragons
        if (BuiltInRegistries.ENTITY_TYPE.getKey(entity).getNamespace().equals("bookofdragons")) return "dragon";
        return switch (entity.getCategory().getName()) {
            case "creature" -> "beast";
            case "monster" -> "foul";
            case "ambient" -> "small";
            case "water_creature", "water_ambient", "underground_water_creature", "axolotls" -> "sea";
            default -> "any";
        };
    }

    // ---------------------------------------------------------------- Taming

    /** The journal: tier-0 rumor of the road, then the learned taming steps, then from tier 2 how
     *  the species feels about each act. */
    public static List<Component> tamingJournal(DragonType type, int tier) {
        SpeciesProfile profile = profile(type);
        SpeciesGameplayProfile gameplay = gameplay(type);
        if (tier < 1) {
            return List.of(Component.translatable(PREFIX + "journal.taming.tales",
                    ink(Component.translatable(PREFIX + "journal.word.meat"))));
        }

        List<Component> out = new ArrayList<>();
        Set<String> known = known(type);
        List<Component> road = road(profile, gameplay, known);
        if (!road.isEmpty()) {
            out.add(say(tier >= 2, PREFIX + "journal.taming.road", PREFIX + "journal.taming.road.unsure",
                    plain(road, ALL, SpeciesFacts::ink)));
        }

        if (tier < 2) return out.isEmpty() ? unseen() : out;

        List<Component> feelings = new ArrayList<>();
        for (Map.Entry<String, Valence> row : profile.taming().matrix().rows().entrySet()) {
            // A leading "act:" is stripped, so the row "act:touch" names the act "touch" both in
            // the key and in its fallback.
            String act = row.getKey().startsWith("act:") ? row.getKey().substring(4) : row.getKey();
            feelings.add(Component.translatable(PREFIX + "journal.taming.feel." + row.getValue().name().toLowerCase(Locale.ROOT),
                    ink(Component.translatableWithFallback(PREFIX + "taming.act." + act, act.replace('_', ' ')))));
        }
        if (!feelings.isEmpty()) {
            out.add(Component.translatable(PREFIX + "journal.taming.feelings",
                    plain(feelings, ALL, UnaryOperator.identity())));
        }
        return out;
    }

    /** Each taming step the book has seen asked for. */
    private static List<Component> road(SpeciesProfile profile, @Nullable SpeciesGameplayProfile gameplay,
            Set<String> known) {
        List<Component> out = new ArrayList<>();
        for (Ladder.StageDef stage : Lore.stages(profile)) {
            if (known.contains("ask:" + Lore.step(stage.check()))) out.add(step(stage, gameplay));
        }
        return out;
    }

    /** One taming step as readable text. */
    private static Component step(Ladder.StageDef stage, @Nullable SpeciesGameplayProfile gameplay) {
        String id = stage.check().id();
        String kind = id.substring(id.indexOf(':') + 1);
        if (kind.equals("touch") && stage.item() != null) {
            boolean tag = stage.item().startsWith("#");
            ResourceLocation item = ResourceLocation.tryParse(tag ? stage.item().substring(1) : stage.item());
            return item == null
                    ? Component.translatable(PREFIX + "taming.step.touch")
                    : Component.translatable(PREFIX + "taming.step.touch.item", name(item, tag, "item"));
        }
        return Component.translatableWithFallback(PREFIX + "taming.step." + kind, kind.replace('_', ' '));
    }

    /** The strip text for one moment of the taming loop, or null when there is nothing to say.
     *  An ask uses a species-specific key when the language has one. */
    @Nullable
    public static Component strip(DragonBase dragon, String kind, String act) {
        Component who = dragon.hasCustomName()
                ? dragon.getName()
                : Component.translatable(PREFIX + "strip.subject", dragon.getType().getDescription());
        if (kind.equals("refuses")) {
            ResourceLocation id = ResourceLocation.tryParse(act);
            return id == null ? null
                    : StripText.style(PREFIX + "strip.refuses", who, name(id, false, "item"));
        }
        if (kind.startsWith("bout_")) {
            return StripText.style(PREFIX + "strip." + kind, who, Component.literal(act));
        }
        if (kind.equals("bucks")) {
            return StripText.style(PREFIX + "strip.bucks", Component.literal(act));
        }
        if (!kind.equals("ask")) {
            return StripText.style(PREFIX + "strip." + kind, who);
        }
        // For an ask, the act before any '.' must match a pool step's kind, else null. Example:
        // "touch.gentle" matches step "touch", keyed as strip.ask.touch.gentle, with a
        // ".<species>" form used when the language has it.
        String species = dragon.speciesId();
        SpeciesProfile profile = SpeciesProfiles.get(species);
        if (profile == null) return null;
        for (Ladder.StageDef stage : profile.taming().pool().stages()) {
            String id = stage.check().id();
            // an act may carry a ".variant" suffix after the step name
            int variant = act.indexOf('.');
            if (!id.substring(id.indexOf(':') + 1)
                    .equals(variant < 0 ? act : act.substring(0, variant))) continue;
            String own = PREFIX + "strip.ask." + act;
            SpeciesGameplayProfile gameplay = SpeciesGameplayRegistry.getProfile(species);
            return StripText.style(I18n.exists(own + "." + species) ? own + "." + species : own,
                    who, step(stage, gameplay), fancy(dragon, gameplay));
        }
        return null;
    }

    /** A hoard item this dragon fancies, picked stably from its UUID. */
    private static Component fancy(DragonBase dragon, @Nullable SpeciesGameplayProfile gameplay) {
        if (gameplay == null || gameplay.hoardItems().isEmpty()) return Component.empty();
        List<ResourceLocation> items = new ArrayList<>(Lore.sorted(gameplay.hoardItems()));
        return name(items.get(Math.floorMod(dragon.getUUID().hashCode(), items.size())), false, "item");
    }

    // ----------------------------------------------------------- rendering

    private static Component ink(Component c) {
        return c.copy().withStyle(s -> s.withColor(INK_DATA));
    }

    private static Component title(String view) {
        return Component.translatable(PREFIX + "field.title." + view);
    }

    private static Component hint(Component c) {
        return c.copy().withStyle(s -> s.withColor(INK_HINT));
    }

    /**
     * Renders "label: a, b" with each value colored and the label left plain.
     */
    private static Component row(Component label, List<Component> values, String sep) {
        List<Component> inked = new ArrayList<>();
        for (Component v : values) inked.add(ink(v));
        return label.copy().append(": ").append(join(inked, sep));
    }

    /**
     * Empty value lists add nothing, so rows with nothing learned vanish.
     */
    private static void addRow(List<Component> out, Component label, List<Component> values) {
        if (!values.isEmpty()) out.add(row(label, values, ", "));
    }

    private static List<Component> names(List<Named> named) {
        List<Component> out = new ArrayList<>();
        for (Named n : named) out.add(n.name());
        return out;
    }

    /** Up to {@code cap} styled names; beyond that, "and more" worded by the family and the
     *  majority kind of all items. */
    private static Component list(List<Named> items, int cap, UnaryOperator<Component> style, String kind) {
        // Example: five items with cap 2 and kinds [wood, wood, cold, wood, sea] show the first
        // two names and the tail key field.more.land.wood; with at most cap items the tail is left
        // out and the names are joined by and().
        List<Component> named = new ArrayList<>();
        for (int i = 0; i < items.size() && i < cap; i++) named.add(style.apply(items.get(i).name()));
        if (named.isEmpty()) return Component.empty();
        if (items.size() <= cap) return and(named);
        List<String> kinds = new ArrayList<>();
        for (Named n : items) kinds.add(n.kind());
        Component more = Component.translatable(PREFIX + "field.more." + kind + "." + majority(kinds, "any"));
        return Component.translatable(PREFIX + "field.and", join(named, ", "), more);
    }

    /** Compact list capped at {@code cap} items, with "and more" when there are more. */
    private static Component plain(List<Component> items, int cap, UnaryOperator<Component> style) {
        // Same capping as list(), but the tail is the generic "and more" with no kind wording.
        List<Component> shown = new ArrayList<>();
        for (int i = 0; i < items.size() && i < cap; i++) shown.add(style.apply(items.get(i)));
        if (shown.isEmpty()) return Component.empty();
        if (items.size() <= cap) return and(shown);
        return Component.translatable(PREFIX + "field.and", join(shown, ", "),
                Component.translatable(PREFIX + "field.more"));
    }

    /**
     * Callers pass a non-empty list. One item stands alone; [a, b, c] becomes the field.and key
     * with "a, b" and c.
     */
    private static Component and(List<Component> shown) {
        if (shown.size() == 1) return shown.get(0);
        return Component.translatable(PREFIX + "field.and", join(shown.subList(0, shown.size() - 1), ", "),
                shown.get(shown.size() - 1));
    }

    /**
     * The strict comparison keeps the first kind to reach the top count: [cold, wood, wood, cold]
     * gives wood, because cold's second vote only ties it. An empty list gives the fallback.
     */
    private static String majority(List<String> kinds, String fallback) {
        Map<String, Integer> counts = new HashMap<>();
        String best = fallback;
        int most = 0;
        for (String kind : kinds) {
            int n = counts.merge(kind, 1, Integer::sum);
            if (n > most) {
                most = n;
                best = kind;
            }
        }
        return best;
    }

    /**
     * Separators go only between parts; an empty list gives an empty component.
     */
    private static Component join(List<Component> parts, String sep) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(sep);
            out.append(parts.get(i));
        }
        return out;
    }

    /**
     * Rendered texts, so habitatData can tell shared conditions apart by how they read.
     */
    private static Set<String> strings(List<Component> parts) {
        Set<String> out = new HashSet<>();
        for (Component c : parts) out.add(c.getString());
        return out;
    }

    // ------------------------------------------------------- assembled locale keys

    /** The "field.more.*" keys that {@link #list} builds by concatenation. */
    @SuppressWarnings("unused")
    static List<String> moreKeys() {
        // The land kinds cover those landKind and regionsOf produce, and the beast kinds those
        // creatureKind produces.
        List<String> out = new ArrayList<>();
        for (String kind : List.of("cold", "dry", "lush", "wood", "high", "sea", "shore", "river",
                "wet", "cave", "wild", "any")) {
            out.add(PREFIX + "field.more.land." + kind);
        }
        for (String kind : List.of("fish", "any")) out.add(PREFIX + "field.more.food." + kind);
        for (String kind : List.of("beast", "foul", "small", "sea", "dragon", "any")) {
            out.add(PREFIX + "field.more.beast." + kind);
        }
        for (String kind : List.of("trinket", "any")) out.add(PREFIX + "field.more.hoard." + kind);
        return out;
    }

    /** The "field.place.*" and "region.*" keys built from each {@link Placement}. */
    @SuppressWarnings("unused")
    static List<String> placementKeys() {
        // Two keys per placement: the rule-row word habitatData uses and the region word regionsOf
        // falls back to.
        List<String> out = new ArrayList<>();
        for (Placement placement : Placement.values()) {
            String name = placement.name().toLowerCase(Locale.ROOT);
            out.add(PREFIX + "field.place." + name);
            out.add(PREFIX + "region." + name);
        }
        return out;
    }
}
