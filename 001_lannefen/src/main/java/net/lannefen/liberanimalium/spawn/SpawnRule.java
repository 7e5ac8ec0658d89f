package net.lannefen.liberanimalium.spawn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * The read form of a spawn rule: which entity, for which host, where, how often, and in what numbers.
 *
 * A {@code special} belongs to a rule: where its condition holds, it adds weight to the rule,
 * or sets some of the rule's values, or both.
 */
public record SpawnRule(
        ResourceLocation id,
        EntityType<?> type,
        String host,
        int weight,
        int groupMin,
        int groupMax,
        int worldCap,
        boolean worldTide,
        int radiusCap,
        int radiusMax,
        Placement placement,
        List<SpawnCondition> conditions,
        List<Special> specials,
        GeneticsPreset genetics,
        @Nullable ResourceLocation variant,
        @Nullable SpawnRule.Beacon beacon) {

    /**
     * Shares its logger name with SpawnRules, so both files' warnings appear under one name.
     */
    private static final Logger LOGGER = Logs.get("SpawnRules");

    /**
     * The beacon settings of a rule read from a file's {@code "beacon"} object.
     *
     * @param radius     the beacon's radius, 1 to 64
     * @param everyTicks the ticks between two runs
     * @param maxKin     the most kin it allows
     */
    public record Beacon(int radius, int everyTicks, int maxKin) {
    }

    /**
     * The keys that make one spawn. A place takes only these, and merged throws on any other, so
     * one bad key loses that place alone.
     */
    private static final Set<String> SPAWN_KEYS = Set.of("entity", "weight", "group", "world_cap",
            "radius_cap", "placement", "genetics", "variant", "conditions");

    /* The keys a file may have beside the spawn keys. */
    private static final Set<String> ROOT_KEYS = Set.of("where", "when", "special", "deviants", "beacon");
    /**
     * A deviant may carry these beside the spawn keys. "beacon" and "deviants" are not among them,
     * so they do not nest.
     */
    private static final Set<String> DEVIANT_KEYS = Set.of("where", "when", "special");

    /**
     * What a special may set of the rule's values; a {@code null} value leaves the rule's own.
     *
     * @param groupMin   {@code null} if it does not touch it
     * @param worldTide  whether the set world cap follows the tide
     * @param radiusMax  {@code null} if it does not touch it
     * @param genetics   its own genetics preset, or {@code null}
     * @param variant    its own variant, over the one the rule bears, or {@code null}
     */
    public record Overrides(@Nullable Integer groupMin, @Nullable Integer groupMax,
                            @Nullable Integer worldCap, boolean worldTide,
                            @Nullable Integer radiusCap, @Nullable Integer radiusMax,
                            @Nullable GeneticsPreset genetics, @Nullable ResourceLocation variant) {

        /**
         * Special.parse compares a parsed set against this with record equality. An empty "set"
         * object equals it.
         */
        public static final Overrides NONE = new Overrides(
                null, null, null, false, null, null, null, null);

        /**
         * A special cannot set "entity", "weight", "placement" or "conditions"; any of these in a
         * set fails that special.
         */
        private static final Set<String> KEYS = Set.of(
                "group", "world_cap", "radius_cap", "genetics", "variant");

        static Overrides parse(ResourceLocation id, JsonObject set) {
            // Keys starting with __ are passed over here, as everywhere else in a file.
            for (String key : set.keySet())
                if (!key.startsWith("__") && !KEYS.contains(key))
                    throw new IllegalArgumentException("set." + key + ": a special sets " + KEYS + " only");

            Integer groupMin = null;
            Integer groupMax = null;
            // Min and max are always set together, so resolve replaces both or neither. For
            // example {"min": 3} gives 3..3.
            if (set.has("group")) {
                int[] g = groupOf(set.getAsJsonObject("group"));
                groupMin = g[0];
                groupMax = g[1];
            }

            Integer radiusCap = null;
            Integer radiusMax = null;
            // Both "radius" and "max" must be given. A missing one makes get return null, and the
            // throw reaches the caller as a RuntimeException.
            if (set.has("radius_cap")) {
                int[] r = radiusCapOf(set.getAsJsonObject("radius_cap"));
                radiusCap = r[0];
                radiusMax = r[1];
            }

            // worldTide is true only where a world_cap object says "tide": true.
            WorldCap world = set.has("world_cap") ? worldCapOf(set.get("world_cap")) : null;

            return new Overrides(groupMin, groupMax,
                    world == null ? null : world.max(), world != null && world.tide(),
                    radiusCap, radiusMax,
                    set.has("genetics") ? GeneticsPreset.parse(set.getAsJsonObject("genetics")) : null,
                    set.has("variant") ? variantOf(id, set.get("variant").getAsString()) : null);
        }
    }

    /**
     * A special: where its condition holds, it adds weight to the rule or sets some of its values.
     *
     * @param condition what must hold for the special to act
     * @param weight    what is added to the rule's weight, {@code 0} where the special
     *                  only sets something and lets the weight stand
     * @param set       what the special sets of the rule's values
     */
    public record Special(SpawnCondition condition, int weight, Overrides set) {

        /** One entry of a {@code "special"} list. */
        static Special parse(ResourceLocation id, JsonElement element) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("a special is an object: " + element);
            JsonObject json = element.getAsJsonObject();

            /* Every key but weight, set and the __ ones belongs to the condition. */
            JsonObject condition = new JsonObject();
            // Weight, set and the __ keys are taken out; every other key is handed to
            // SpawnCondition.parse as it stands.
            for (var e : json.entrySet()) {
                String key = e.getKey();
                if (!key.equals("weight") && !key.equals("set") && !key.startsWith("__"))
                    condition.add(key, e.getValue());
            }
            SpawnCondition parsed = SpawnCondition.parse(condition);

            // Unlike a rule's weight, which defaults to 10, a special's weight defaults to 0.
            int weight = json.has("weight") ? json.get("weight").getAsInt() : 0;
            if (weight < 0) throw new IllegalArgumentException(parsed.name() + ": a special's weight is 0 or more");

            Overrides set = json.has("set") ? Overrides.parse(id, json.getAsJsonObject("set")) : Overrides.NONE;

            // A special that neither adds weight nor sets anything is refused. This is why a bare
            // "set": {} counts as nothing.
            if (weight == 0 && set.equals(Overrides.NONE))
                throw new IllegalArgumentException(parsed.name() + ": a special adds weight, or sets something, or both");

            return new Special(parsed, weight, set);
        }
    }

    /** The registry id of the entity type. */
    public String typeId() {
        return Regs.entityTypeKey(type).toString();
    }

    /**
     * How many of the kind the world may hold at this game time.
     *
     * With the tide on, the cap follows the kind's abundance tide, up to the set cap; without
     * it, or without a cap, the set value stands.
     */
    public int worldCapNow(long seed, long gameTime, SpawnSettings.Abundance abundance) {
        // -1 is the value parse gives when no cap is set, and any negative cap is returned as it
        // is. With the tide off, the set cap stands.
        if (worldCap < 0 || !worldTide) return worldCap;
        double tide = AbundanceField.kindTide(seed, typeId(), gameTime, abundance);
        // The tide scales cap + 1 before flooring, and min holds the result to the cap. With cap
        // 8: tide 0.5 gives floor(4.5) = 4, and tide 1.0 gives 9, held to 8.
        return Math.min(worldCap, (int) Math.floor(tide * (worldCap + 1)));
    }

    /** The weight as a chance, at most 1. */
    public float chance() {
        // A weight of 100 or more is a sure spawn. The default weight of 10 gives 0.1.
        return Math.min(1f, weight / 100f);
    }

    /** The specials whose condition holds in this context. */
    public List<Special> held(SpawnContext context) {
        List<Special> held = new ArrayList<>();
        // Keeps the order of the specials list, which resolve relies on for a later special over
        // an earlier one.
        for (Special s : specials) if (s.condition().test(context)) held.add(s);
        return held;
    }

    /**
     * The rule with the held specials applied: their weights add to the rule's, and what they
     * set replaces the rule's value, a later special over an earlier one.
     */
    public SpawnRule resolve(List<Special> held) {
        // With no specials held, the same instance is returned.
        if (held.isEmpty()) return this;
        int weight = this.weight;
        int groupMin = this.groupMin, groupMax = this.groupMax;
        int worldCap = this.worldCap;
        boolean worldTide = this.worldTide;
        int radiusCap = this.radiusCap, radiusMax = this.radiusMax;
        GeneticsPreset genetics = this.genetics;
        ResourceLocation variant = this.variant;
        for (Special s : held) {
            // Special weights are never negative, so a held special never lowers the weight.
            weight += s.weight();
            Overrides set = s.set();
            if (set.groupMin() != null) groupMin = set.groupMin();
            if (set.groupMax() != null) groupMax = set.groupMax();
            // The tide flag goes with the cap. A later special that sets a plain number cap turns
            // the tide off again.
            if (set.worldCap() != null) { worldCap = set.worldCap(); worldTide = set.worldTide(); }
            if (set.radiusCap() != null) radiusCap = set.radiusCap();
            if (set.radiusMax() != null) radiusMax = set.radiusMax();
            if (set.genetics() != null) genetics = set.genetics();
            if (set.variant() != null) variant = set.variant();
        }
        // The result still carries the full specials list, not only the held ones.
        return new SpawnRule(id, type, host, weight, groupMin, groupMax, worldCap, worldTide,
                radiusCap, radiusMax, placement, conditions, specials, genetics, variant, beacon);
    }

    /**
     * The spawns of one file: its places, its beacon and its deviants. Parts that do not read
     * are reported to {@code problem} and left out.
     */
    public static List<SpawnRule> parseFile(ResourceLocation id, JsonObject json, Consumer<String> problem) {
        for (String key : json.keySet()) {
            if (key.startsWith("__") || SPAWN_KEYS.contains(key) || ROOT_KEYS.contains(key)) continue;
            /* These keys make the whole file fail. */
            if (key.equals("rules") || key.equals("habitats") || key.equals("chance")) {
                throw new IllegalArgumentException("\"" + key + "\" is not a key: a species is "
                        + "where, when, special and deviants, and weight is its one number");
            }
            /* Any other unknown key is only warned about. */
            LOGGER.warn("[SpawnRules] {}: unknown key '{}' ignored", id, key);
        }

        // The file's own "entity" is required even where every place names its own.
        if (!json.has("entity")) throw new IllegalArgumentException("no \"entity\"");
        List<SpawnRule> out = new ArrayList<>();

        /* The file's "when" conditions and specials apply to every place of the file. */
        List<JsonElement> when = list(json, "when");
        // A "special" that is not a list fails the whole file. A single bad entry is only
        // reported.
        List<Special> specials = specials(id, json, problem, "special");

        // At the root, the file is both the defaults and the owner of "where".
        readPlaces(id, json, json, when, specials, out, problem, "");

        if (json.has("beacon")) {
            JsonObject b = json.getAsJsonObject("beacon");
            try {
                // The id is the file's id with /beacon appended. A place also named "beacon" gets
                // the same id, and in SpawnRules.installAll the later rule, the beacon, stands in
                // byId.
                out.add(parseBeacon(idOf(id, "beacon"), json, b, when, specials));
            } catch (RuntimeException e) {
                problem.accept("beacon: " + e.getMessage());
            }
        }

        /* Each deviant is a named object that must name its variant. */
        if (json.has("deviants")) {
            // A "deviants" that is not an object fails the whole file, while one malformed deviant
            // is only reported.
            if (!json.get("deviants").isJsonObject())
                throw new IllegalArgumentException("\"deviants\" must be an object of named deviants");
            for (var entry : json.getAsJsonObject("deviants").entrySet()) {
                String name = entry.getKey();
                if (name.startsWith("__")) continue;
                // The deviant itself must name "variant"; a variant on the file is not enough.
                if (!entry.getValue().isJsonObject() || !entry.getValue().getAsJsonObject().has("variant")) {
                    problem.accept("deviants." + name + ": an object that names its \"variant\"");
                    continue;
                }
                JsonObject deviant = entry.getValue().getAsJsonObject();
                for (String key : deviant.keySet())
                    if (!key.startsWith("__") && !SPAWN_KEYS.contains(key) && !DEVIANT_KEYS.contains(key))
                        LOGGER.warn("[SpawnRules] {}: deviants.{}: unknown key '{}' ignored", id, name, key);

                /* At the deviant, the file's spawn keys are the defaults, so that the deviant
                 * writes only the difference. It takes its own "when" and specials, not the file's. */
                JsonObject place = withDefaults(json, deviant);
                // The name plus a slash becomes the prefix, so a deviant's places get ids under
                // its name.
                try {
                    readPlaces(id, place, deviant, list(deviant, "when"),
                            specials(id, deviant, problem, "deviants." + name + ".special"),
                            out, problem, name + "/");
                } catch (RuntimeException e) {
                    problem.accept("deviants." + name + ": " + e.getMessage());
                }
            }
        }

        // The beacon counts here too, so a file whose only readable spawn is its beacon still
        // loads.
        if (out.isEmpty()) throw new IllegalArgumentException("no spawn of the file reads");
        return out;
    }

    private static void readPlaces(ResourceLocation id, JsonObject defaults, JsonObject owner,
            List<JsonElement> when, List<Special> specials, List<SpawnRule> out,
            Consumer<String> problem, String prefix) {
        if (!owner.has("where")) {
            /* Without places, the file's spawn takes the file's id and a deviant's takes the
             * file's id with the deviant's name. */
            String name = prefix.isEmpty() ? ""
                    : prefix.substring(0, prefix.length() - 1);
            JsonObject own = null;
            if (owner.has("conditions")) {
                own = new JsonObject();
                own.add("conditions", owner.get("conditions"));
            }
            try {
                out.add(parse(name.isEmpty() ? id : idOf(id, name),
                        merged(defaults, own, when), specials));
            } catch (RuntimeException e) {
                problem.accept((name.isEmpty() ? "the spawn" : "deviants." + name) + ": " + e.getMessage());
            }
            return;
        }
        // Nothing is read for this owner, not even one spawn from the defaults.
        if (!owner.get("where").isJsonObject()) {
            problem.accept(prefix + "where: an object of named places");
            return;
        }
        for (var entry : owner.getAsJsonObject("where").entrySet()) {
            String place = entry.getKey();
            if (place.startsWith("__")) continue;
            if (!entry.getValue().isJsonObject()) {
                problem.accept("where." + prefix + place + ": an object");
                continue;
            }
            try {
                // With file id ns:fox and place "forest", the id is ns:fox/forest. Under deviant
                // "big" it is ns:fox/big/forest.
                out.add(parse(idOf(id, prefix + place),
                        merged(defaults, entry.getValue().getAsJsonObject(), when), specials));
            } catch (RuntimeException e) {
                problem.accept((prefix.isEmpty() ? "where." : "deviants." + prefix + "where.") + place + ": " + e.getMessage());
            }
        }
    }

    /** The file's spawn with the beacon's settings attached. */
    private static SpawnRule parseBeacon(ResourceLocation beaconId, JsonObject root, JsonObject b,
            List<JsonElement> when, List<Special> specials) {
        // The defaults are radius 24, every 6000 ticks, and at most 6 kin.
        Beacon beacon = new Beacon(
                b.has("radius") ? b.get("radius").getAsInt() : 24,
                b.has("every_ticks") ? b.get("every_ticks").getAsInt() : 6000,
                b.has("max_kin") ? b.get("max_kin").getAsInt() : 6);
        if (beacon.radius() < 1 || beacon.radius() > 64 || beacon.everyTicks() < 1 || beacon.maxKin() < 1)
            throw new IllegalArgumentException("1 <= radius <= 64, every_ticks >= 1, max_kin >= 1");

        /* The spawn keys of the beacon object lay over the file's own. */
        JsonObject own = new JsonObject();
        // Only spawn keys are laid over the file. The beacon does not read "where", so it is
        // always built from the file's root.
        for (var e : b.entrySet()) if (SPAWN_KEYS.contains(e.getKey())) own.add(e.getKey(), e.getValue());
        SpawnRule spawn = parse(beaconId, merged(root, own, when), specials);
        // parse always leaves the beacon null, so the rule is rebuilt to carry it.
        return new SpawnRule(spawn.id(), spawn.type(), spawn.host(), spawn.weight(),
                spawn.groupMin(), spawn.groupMax(), spawn.worldCap(), spawn.worldTide(),
                spawn.radiusCap(), spawn.radiusMax(), spawn.placement(), spawn.conditions(),
                spawn.specials(), spawn.genetics(), spawn.variant(), beacon);
    }

    /** The file's or a deviant's "special" list; entries that do not read are reported and left out. */
    private static List<Special> specials(ResourceLocation id, JsonObject owner, Consumer<String> problem, String what) {
        List<Special> out = new ArrayList<>();
        if (!owner.has("special")) return out;
        if (!owner.get("special").isJsonArray()) {
            throw new IllegalArgumentException("\"special\" must be a list");
        }
        int i = 0;
        for (JsonElement e : owner.getAsJsonArray("special")) {
            try {
                out.add(Special.parse(id, e));
            } catch (RuntimeException bad) {
                problem.accept(what + "[" + i + "]: " + bad.getMessage());
            }
            i++;
        }
        // Unmodifiable, as the record keeps it.
        return List.copyOf(out);
    }

    private static List<JsonElement> list(JsonObject owner, String key) {
        List<JsonElement> out = new ArrayList<>();
        if (!owner.has(key)) return out;
        if (!owner.get(key).isJsonArray()) throw new IllegalArgumentException("\"" + key + "\" must be a list of conditions");
        // A fresh list, so merged may be given it without touching the file's JSON.
        for (JsonElement e : owner.getAsJsonArray(key)) out.add(e);
        return out;
    }

    /** The id of a named part of a file: the file's id with the name appended to its path. */
    private static ResourceLocation idOf(ResourceLocation file, String name) {
        // tryParse returns null for characters an id does not allow, such as capitals or spaces.
        ResourceLocation out = ResourceLocation.tryParse(file.getNamespace() + ":" + file.getPath() + "/" + name);
        if (out == null)
            throw new IllegalArgumentException("'" + name + "' is not a name of [a-z0-9_.-/]");
        return out;
    }

    /** The file's spawn keys, overlaid by the deviant's, so that the deviant writes only the difference. */
    private static JsonObject withDefaults(JsonObject root, JsonObject deviant) {
        JsonObject out = new JsonObject();
        for (var e : root.entrySet())
            if (SPAWN_KEYS.contains(e.getKey())) out.add(e.getKey(), e.getValue());
        // A deviant key replaces the file's key of the same name.
        for (var e : deviant.entrySet())
            if (SPAWN_KEYS.contains(e.getKey())) out.add(e.getKey(), e.getValue());
        return out;
    }

    /**
     * The defaults with the place laid upon them. A key the place leaves out keeps the
     * default's value; 'conditions' does not replace but adds to the "when" conditions.
     */
    static JsonObject merged(JsonObject defaults, @Nullable JsonObject place, List<JsonElement> when) {
        JsonObject out = new JsonObject();
        // "conditions" from the defaults is not copied. The list is built below, from "when" and
        // the place's own "conditions".
        for (var e : defaults.entrySet())
            if (SPAWN_KEYS.contains(e.getKey()) && !e.getKey().equals("conditions"))
                out.add(e.getKey(), e.getValue());
        if (place != null) for (var e : place.entrySet()) {
            // Any other key not among the spawn keys throws, losing only this place.
            if (e.getKey().startsWith("__") || e.getKey().equals("conditions")) continue;
            if (!SPAWN_KEYS.contains(e.getKey()))
                throw new IllegalArgumentException("unknown key '" + e.getKey() + "' (a place takes " + SPAWN_KEYS + ")");
            out.add(e.getKey(), e.getValue());
        }
        JsonArray conditions = new JsonArray();
        for (JsonElement c : when) conditions.add(c);
        // The "when" conditions come first, then the place's own. A non-array here throws a
        // ClassCastException from Gson's cast.
        if (place != null && place.has("conditions"))
            for (JsonElement c : place.getAsJsonArray("conditions")) conditions.add(c);
        // Always present, even if empty, so parse always sees a list.
        out.add("conditions", conditions);
        return out;
    }

    private static int[] groupOf(JsonObject group) {
        // {"max": 3} gives 1..3, and {"min": 2} gives 2..2. {"min": 3, "max": 2} throws.
        int min = group.has("min") ? group.get("min").getAsInt() : 1;
        int max = group.has("max") ? group.get("max").getAsInt() : min;
        if (min < 1 || max < min) throw new IllegalArgumentException("group: 1 <= min <= max");
        return new int[] {min, max};
    }

    private record WorldCap(int max, boolean tide) {}

    /** The cap is a number, or {@code {"max": n, "tide": true}}. */
    private static WorldCap worldCapOf(JsonElement value) {
        // A plain number is not range-checked; a negative one reads as no cap in worldCapNow.
        if (value.isJsonPrimitive()) return new WorldCap(value.getAsInt(), false);
        if (!value.isJsonObject() || !value.getAsJsonObject().has("max"))
            throw new IllegalArgumentException("world_cap: a number, or {\"max\": n, \"tide\": true}");
        JsonObject o = value.getAsJsonObject();
        int max = o.get("max").getAsInt();
        if (max < 0) throw new IllegalArgumentException("world_cap: max >= 0");
        // The tide is off unless given.
        return new WorldCap(max, o.has("tide") && o.get("tide").getAsBoolean());
    }

    private static int[] radiusCapOf(JsonObject cap) {
        int radius = cap.get("radius").getAsInt();
        int max = cap.get("max").getAsInt();
        if (radius < 1 || max < 0) throw new IllegalArgumentException("radius_cap: radius >= 1, max >= 0");
        return new int[] {radius, max};
    }

    private static ResourceLocation variantOf(ResourceLocation id, String variant) {
        // A bare name takes the file's namespace. For example "big" in file ns:fox gives ns:big.
        ResourceLocation out = ResourceLocation.tryParse(variant.contains(":") ? variant : id.getNamespace() + ":" + variant);
        if (out == null) throw new IllegalArgumentException("variant: not an id: " + variant);
        return out;
    }

    public static SpawnRule parse(ResourceLocation id, JsonObject json, List<Special> specials) {
        if (!json.has("entity")) throw new IllegalArgumentException("no \"entity\"");

        String e = json.get("entity").getAsString();
        ResourceLocation entityId = ResourceLocation.tryParse(e.contains(":") ? e : id.getNamespace() + ":" + e);
        // The id must parse and pass Regs.hasEntityType before Regs.entityType is asked.
        if (entityId == null || !Regs.hasEntityType(entityId)) {
            throw new IllegalArgumentException("no entity type " + e);
        }
        EntityType<?> type = Regs.entityType(entityId);

        int weight = json.has("weight") ? json.get("weight").getAsInt() : 10;
        if (weight < 1) throw new IllegalArgumentException("weight below 1");

        // The defaults are a group of 1..1, a world cap of -1 (no cap), and a radius cap of 0, 0.
        // A read radius is always 1 or more.
        int[] group = json.has("group") ? groupOf(json.getAsJsonObject("group")) : new int[] {1, 1};
        WorldCap world = json.has("world_cap") ? worldCapOf(json.get("world_cap")) : new WorldCap(-1, false);
        int[] radius = json.has("radius_cap") ? radiusCapOf(json.getAsJsonObject("radius_cap")) : new int[] {0, 0};

        Placement placement = Placement.GROUND;
        if (json.has("placement")) {
            placement = Placement.parse(json.get("placement").getAsString());
            // Placement.parse returns null for a name it does not know.
            if (placement == null)
                throw new IllegalArgumentException("placement: ground, air, cave or fluid");
        }

        List<SpawnCondition> conditions = new ArrayList<>();
        if (json.has("conditions")) {
            for (JsonElement c : json.getAsJsonArray("conditions")) conditions.add(SpawnCondition.parse(c));
        }

        GeneticsPreset genetics = json.has("genetics")
                ? GeneticsPreset.parse(json.getAsJsonObject("genetics")) : GeneticsPreset.NONE;

        ResourceLocation variant = json.has("variant") ? variantOf(id, json.get("variant").getAsString()) : null;

        // The beacon is always null here; parseBeacon adds it.
        return new SpawnRule(id, type, SpeciesAssets.hostOf(type),
                weight, group[0], group[1], world.max(), world.tide(), radius[0], radius[1], placement,
                List.copyOf(conditions), List.copyOf(specials), genetics, variant, null);
    }

    /** A rule without specials. */
    public static SpawnRule parse(ResourceLocation id, JsonObject json) {
        return parse(id, json, List.of());
    }
}
