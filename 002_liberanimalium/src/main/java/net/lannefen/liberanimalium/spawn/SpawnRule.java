package net.lannefen.liberanimalium.spawn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** One spawn rule: an entity, its weight, group size, caps, placement and conditions, plus the specials that may change it, the genetics it is born with, an optional variant and an optional beacon.
 *
 * A file may name several places under "where": each becomes its own rule over the file's shared spawn keys. Under "deviants" a file names versions of the entity by "variant"; each is read like the species, over the file's spawn keys. */
public record SpawnRule(ResourceLocation id, EntityType<?> type, String host, int weight, int groupMin, int groupMax,
        int worldCap, int radiusCap, int radiusMax, Placement placement, List<SpawnCondition> conditions,
        /** the conditional specials the rule was written with, tested per spawn context */
        List<Special> specials,
        /** the genetics it is born with */
        GeneticsPreset genetics,
        /** a named variant to wear; null for the plain entity */
        @javax.annotation.Nullable ResourceLocation variant,
        /** set only on the rule read from a file's "beacon" */
        @javax.annotation.Nullable Beacon beacon) {

    /** How far a beacon looks, how often, and how many of its kind it allows. */
    public record Beacon(int radius, int everyTicks, int maxKin) {}

    /** What a special sets while its condition holds; null leaves the rule's own value. */
    public record Overrides(@javax.annotation.Nullable Integer groupMin, @javax.annotation.Nullable Integer groupMax,
            @javax.annotation.Nullable Integer worldCap, @javax.annotation.Nullable Integer radiusCap,
            @javax.annotation.Nullable Integer radiusMax,
            @javax.annotation.Nullable GeneticsPreset genetics,
            /** which variant it wears while the special holds */
            @javax.annotation.Nullable ResourceLocation variant) {

        public static final Overrides NONE = new Overrides(null, null, null, null, null, null, null);

        private static final java.util.Set<String> KEYS =
                java.util.Set.of("group", "world_cap", "radius_cap", "genetics", "variant");

        /** Parse a special's "set" object; any key other than KEYS (or a "__" note) fails it. */
        static Overrides parse(ResourceLocation id, com.google.gson.JsonObject o) {
            // Only "__" notes may sit beside KEYS. Any other key throws, and the caller reports
            // and drops this one special. A special cannot change weight, placement or conditions
            // through "set".
            for (String k : o.keySet()) if (!k.startsWith("__") && !KEYS.contains(k))
                throw new IllegalArgumentException("set." + k + ": a special sets " + KEYS + " only");
            Integer gmin = null, gmax = null;
            // "group" always sets both ends together, so {"min": 5} overrides to exactly 5..5, not
            // just the minimum.
            if (o.has("group")) { var g = groupOf(o.getAsJsonObject("group")); gmin = g[0]; gmax = g[1]; }
            Integer crad = null, cmax = null;
            // Likewise "radius_cap" replaces radius and max together; both keys are required.
            if (o.has("radius_cap")) { var c = radiusCapOf(o.getAsJsonObject("radius_cap")); crad = c[0]; cmax = c[1]; }
            return new Overrides(gmin, gmax,
                    o.has("world_cap") ? o.get("world_cap").getAsInt() : null,
                    crad, cmax,
                    o.has("genetics") ? net.lannefen.liberanimalium.genetics.GeneticsPreset.parse(
                            o.getAsJsonObject("genetics")) : null,
                    o.has("variant") ? variantOf(id, o.get("variant").getAsString()) : null);
        }
    }

    /** One conditional special: a condition, the weight it adds while it holds, and what it sets then. A special must add weight, set something, or both. */
    public record Special(SpawnCondition condition, int weight, Overrides set) {

        static Special parse(ResourceLocation id, JsonElement e) {
            if (!e.isJsonObject()) throw new IllegalArgumentException("a special is an object: " + e);
            var o = e.getAsJsonObject();
            // The special's condition is the object itself, minus "weight", "set" and "__" notes.
            // So a condition written at root level sits side by side with those keys.
            var cond = new com.google.gson.JsonObject();
            for (var en : o.entrySet())
                if (!en.getKey().equals("weight") && !en.getKey().equals("set")
                        && !en.getKey().startsWith("__")) cond.add(en.getKey(), en.getValue());
            var condition = SpawnCondition.parse(cond);
            // A special's weight defaults to 0, unlike a rule's 10, because a special may only set
            // things.
            int weight = o.has("weight") ? o.get("weight").getAsInt() : 0;
            if (weight < 0) throw new IllegalArgumentException(condition.name()
                    + ": a special's weight is 0 or more");
            var set = o.has("set") ? Overrides.parse(id, o.getAsJsonObject("set")) : Overrides.NONE;
            // Record equality with NONE: a "set" holding nothing but "__" notes also counts as
            // setting nothing.
            if (weight == 0 && set.equals(Overrides.NONE)) throw new IllegalArgumentException(condition.name()
                    + ": a special adds weight, or sets something, or both");
            return new Special(condition, weight, set);
        }
    }

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("SpawnRules");

    /** The entity type's registry id. */
    public String typeId() { return Regs.entityTypeKey(type).toString(); }

    /** The weight read as a chance out of 100, at most 1. */
    public float chance() { return Math.min(1F, weight / 100F); }

    /** Which of the conditional specials hold in this context. */
    public List<Special> held(SpawnContext ctx) {
        var out = new ArrayList<Special>();
        // The specials' order is kept, which matters because resolve lets the last setting win.
        for (var s : specials) if (s.condition().test(ctx)) out.add(s);
        return out;
    }

    /** The rule with the given specials folded in: their weights added up, their settings overriding, last set for each thing winning. */
    public SpawnRule resolve(List<Special> held) {
        // With nothing held the same instance comes back, not a copy.
        if (held.isEmpty()) return this;
        // Weights add up; for example, a rule of 10 with held specials of 5 and 20 resolves to 35.
        // Every other field is replaced only by a non-null override, the last one winning.
        int w = weight, gmin = groupMin, gmax = groupMax,
            cap = worldCap, rcap = radiusCap, rmax = radiusMax;
        var g = genetics;
        var v = variant;
        for (var s : held) {
            w += s.weight();
            var o = s.set();
            if (o.groupMin() != null) gmin = o.groupMin();
            if (o.groupMax() != null) gmax = o.groupMax();
            if (o.worldCap() != null) cap = o.worldCap();
            if (o.radiusCap() != null) rcap = o.radiusCap();
            if (o.radiusMax() != null) rmax = o.radiusMax();
            if (o.genetics() != null) g = o.genetics();
            if (o.variant() != null) v = o.variant();
        }
        // The result still carries the full specials list, so resolving it again with the same
        // held list would add their weights a second time.
        return new SpawnRule(id, type, host, w, gmin, gmax, cap, rcap, rmax, placement, conditions,
                specials, g, v, beacon);
    }

    /** Keys a file may set on a spawn: on the file's root they are the shared defaults a place stands on. */
    private static final java.util.Set<String> SPAWN_KEYS = java.util.Set.of("entity", "weight", "group",
            "world_cap", "radius_cap", "placement", "genetics", "variant", "conditions");
    /** Keys a file may set on its root besides the spawn keys. */
    private static final java.util.Set<String> ROOT_KEYS = java.util.Set.of(
            "where", "when", "special", "deviants", "beacon");
    /** Keys a deviant may set besides the spawn keys. */
    private static final java.util.Set<String> DEVIANT_KEYS = java.util.Set.of("where", "when", "special");

    /** Turn one file into the rules it holds. The keys "rules", "habitats" and "chance" fail the file; any other unknown key is skipped with a warning. */
    public static List<SpawnRule> parseFile(ResourceLocation id, JsonObject j,
                                            java.util.function.Consumer<String> problem) {
        // Keys starting with "__" are notes and are never read.
        for (String key : j.keySet()) {
            if (key.startsWith("__") || SPAWN_KEYS.contains(key) || ROOT_KEYS.contains(key)) continue;
            // These throw, so the whole file is left out rather than read with a silent gap.
            if (key.equals("rules") || key.equals("habitats") || key.equals("chance"))
                throw new IllegalArgumentException("\"" + key + "\" is not a key: a species is where,"
                        + " when, special and deviants, and weight is its one number");
            LOGGER.warn("[SpawnRules] {}: unknown key '{}' ignored", id, key);
        }
        if (!j.has("entity")) throw new IllegalArgumentException("no \"entity\"");
        var out = new ArrayList<SpawnRule>();
        // A non-list "when" or "special" on the root throws and fails the whole file. A single bad
        // special is only reported.
        var rootWhen = list(j, "when");
        var rootSpecials = specials(id, j, problem, "special");
        // The species' own places; a file with no "where" is a single spawn
        readPlaces(id, j, j, rootWhen, rootSpecials, out, problem, "");
        // The beacon is one more rule: the file's defaults with the beacon's own spawn keys over them
        if (j.has("beacon")) {
            var b = j.getAsJsonObject("beacon");
            // A failed beacon is reported and the file's other rules are still kept.
            try { out.add(parseBeacon(idOf(id, "beacon"), j, b, rootWhen, rootSpecials)); }
            catch (RuntimeException e) { problem.accept("beacon: " + e.getMessage()); }
        }
        // The deviants: each is read like the species, under its own name
        if (j.has("deviants")) {
            // Unlike a bad "where", a non-object "deviants" fails the whole file.
            if (!j.get("deviants").isJsonObject())
                throw new IllegalArgumentException("\"deviants\" must be an object of named deviants");
            for (var d : j.getAsJsonObject("deviants").entrySet()) {
                String name = d.getKey();
                if (name.startsWith("__")) continue;
                // The "variant" must be on the deviant itself; one on the root does not satisfy
                // this.
                if (!d.getValue().isJsonObject() || !d.getValue().getAsJsonObject().has("variant")) {
                    problem.accept("deviants." + name + ": an object that names its \"variant\"");
                    continue;
                }
                var dev = d.getValue().getAsJsonObject();
                for (String k : dev.keySet()) // unknown keys on a deviant are warned about, not read
                    if (!k.startsWith("__") && !SPAWN_KEYS.contains(k) && !DEVIANT_KEYS.contains(k))
                        LOGGER.warn("[SpawnRules] {}: deviants.{}: unknown key '{}' ignored",
                                id, name, k);
                // A deviant takes the file's spawn keys with its own over them, and its own places, if any
                var defaults = withDefaults(j, dev);
                // A deviant uses only its own "when" and "special". The root's conditions and
                // specials are not passed on to it. The tag "name/" puts its ids under the
                // deviant's name.
                try {
                    readPlaces(id, defaults, dev, list(dev, "when"),
                            specials(id, dev, problem, "deviants." + name + ".special"),
                            out, problem, name + "/");
                } catch (RuntimeException e) {
                    problem.accept("deviants." + name + ": " + e.getMessage());
                }
            }
        }
        // A file whose every rule failed is itself a failure, even though each part was already
        // reported.
        if (out.isEmpty()) throw new IllegalArgumentException("no spawn of the file reads");
        return out;
    }

    /** Read the owner's "where" places into rules over the defaults, or one rule from the defaults when it names none. A place that fails is reported and left out; the others still read. */
    private static void readPlaces(ResourceLocation id, JsonObject defaults, JsonObject owner,
                                   List<JsonElement> rootWhen, List<Special> rootSpecials,
                                   List<SpawnRule> out, java.util.function.Consumer<String> problem, String tag) {
        // With no "where" there is one rule. Its id is the file id for the species and
        // file/deviant for a deviant. For example, file liberanimalium:wolf with deviant "pale"
        // gives liberanimalium:wolf/pale.
        if (!owner.has("where")) {
            String deviant = tag.isEmpty() ? "" : tag.substring(0, tag.length() - 1);
            JsonObject own = null;
            if (owner.has("conditions")) { own = new JsonObject(); own.add("conditions", owner.get("conditions")); }
            try {
                out.add(parse(deviant.isEmpty() ? id : idOf(id, deviant),
                        merged(defaults, own, rootWhen), rootSpecials));
            } catch (RuntimeException e) {
                problem.accept((deviant.isEmpty() ? "the spawn" : "deviants." + deviant)
                        + ": " + e.getMessage());
            }
            return;
        }
        // A non-object "where" is reported and yields no rules for this owner; it does not throw.
        if (!owner.get("where").isJsonObject())
            { problem.accept(tag + "where: an object of named places"); return; }
        for (var p : owner.getAsJsonObject("where").entrySet()) {
            String where = p.getKey();
            if (where.startsWith("__")) continue;
            if (!p.getValue().isJsonObject())
                { problem.accept("where." + tag + where + ": an object"); continue; }
            var place = p.getValue().getAsJsonObject();
            // Each place gets its own id under the file's
            try {
                // Place ids: "forest" in liberanimalium:wolf gives wolf/forest, and in deviant
                // "pale" gives wolf/pale/forest.
                out.add(parse(idOf(id, tag + where), merged(defaults, place, rootWhen), rootSpecials));
            } catch (RuntimeException e) {
                problem.accept((tag.isEmpty() ? "where." : "deviants." + tag + "where.")
                        + where + ": " + e.getMessage());
            }
        }
    }

    /** The beacon's rule: its settings checked, then read like a place over the file's defaults. */
    private static SpawnRule parseBeacon(ResourceLocation bid, JsonObject j, JsonObject b,
            List<JsonElement> rootWhen, List<Special> rootSpecials) {
        // Defaults when unset: radius 24, every 6000 ticks, at most 6 kin.
        var bc = new Beacon(b.has("radius") ? b.get("radius").getAsInt() : 24,
                b.has("every_ticks") ? b.get("every_ticks").getAsInt() : 6000,
                b.has("max_kin") ? b.get("max_kin").getAsInt() : 6);
        if (bc.radius() < 1 || bc.radius() > 64 || bc.everyTicks() < 1 || bc.maxKin() < 1)
            throw new IllegalArgumentException("1 <= radius <= 64, every_ticks >= 1, max_kin >= 1");
        var bJson = new JsonObject();
        // Only spawn keys pass into the rule. Beacon settings, notes and any other keys are
        // dropped here, so merged never sees them as unknown.
        for (var sk : b.entrySet()) if (SPAWN_KEYS.contains(sk.getKey())) bJson.add(sk.getKey(), sk.getValue());
        // parse always leaves beacon null, so the rule is rebuilt with the beacon set.
        var one = parse(bid, merged(j, bJson, rootWhen), rootSpecials);
        return new SpawnRule(one.id(), one.type(), one.host(), one.weight(),
                one.groupMin(), one.groupMax(), one.worldCap(), one.radiusCap(), one.radiusMax(),
                one.placement(), one.conditions(), one.specials(), one.genetics(), one.variant(), bc);
    }

    /** The owner's "special" list, read; a special that fails is reported and left out. */
    private static List<Special> specials(ResourceLocation id, JsonObject owner, java.util.function.Consumer<String> problem, String key) {
        var out = new ArrayList<Special>();
        if (!owner.has("special")) return out;
        if (!owner.get("special").isJsonArray())
            throw new IllegalArgumentException("\"special\" must be a list");
        int i = 0;
        for (var s : owner.getAsJsonArray("special")) {
            try { out.add(Special.parse(id, s)); }
            catch (RuntimeException e) { problem.accept(key + "[" + i + "]: " + e.getMessage()); }
            i++;
        }
        // The returned list is immutable; the empty early return is not.
        return List.copyOf(out);
    }

    private static List<JsonElement> list(JsonObject j, String key) {
        var out = new ArrayList<JsonElement>();
        if (!j.has(key)) return out;
        if (!j.get(key).isJsonArray())
            throw new IllegalArgumentException("\"" + key + "\" must be a list of conditions");
        for (var r : j.getAsJsonArray(key)) out.add(r);
        return out;
    }
    private static ResourceLocation idOf(ResourceLocation file, String name) {
        // tryParse yields null on characters an id does not allow, such as upper case. That null
        // is turned into a failure of the rule.
        var out = ResourceLocation.tryParse(file.getNamespace() + ":" + file.getPath() + "/" + name);
        if (out == null) throw new IllegalArgumentException(
                "'" + name + "' is not a name of [a-z0-9_.-/]");
        return out;
    }
    /** A deviant's defaults: the file root's spawn keys with the deviant's own over them. */
    private static JsonObject withDefaults(JsonObject root, JsonObject species) {
        var out = new JsonObject();
        // Root first, deviant second, so a deviant's spawn key overwrites the root's same key.
        for (var e : root.entrySet()) if (SPAWN_KEYS.contains(e.getKey())) out.add(e.getKey(), e.getValue());
        for (var e : species.entrySet()) if (SPAWN_KEYS.contains(e.getKey())) out.add(e.getKey(), e.getValue());
        return out;
    }

    /** A rule's one JSON shape: the defaults' spawn keys, overridden by one place, with the "when" conditions followed by the place's own. */
    static JsonObject merged(JsonObject defaults, @Nullable JsonObject habitat, List<JsonElement> rootWhen) {
        var out = new JsonObject();
        // "conditions" is never taken from the defaults. A rule's conditions come only from the
        // "when" list and the place's own "conditions".
        for (var e : defaults.entrySet())
            if (SPAWN_KEYS.contains(e.getKey()) && !e.getKey().equals("conditions")) out.add(e.getKey(), e.getValue());
        if (habitat != null)
            for (var e : habitat.entrySet()) {
                if (e.getKey().startsWith("__")) continue; // a note for the author, not part of the rule
                if (e.getKey().equals("conditions")) continue;
                if (!SPAWN_KEYS.contains(e.getKey()))
                    throw new IllegalArgumentException("unknown key '" + e.getKey()
                            + "' (a place takes " + SPAWN_KEYS + ")");
                out.add(e.getKey(), e.getValue());
            }
        var conds = new JsonArray();
        // The "when" conditions come first, then the place's.
        for (var c : rootWhen) conds.add(c);
        if (habitat != null && habitat.has("conditions"))
            conds.addAll(habitat.getAsJsonArray("conditions"));
        out.add("conditions", conds);
        return out;
    }

    /** Both ends of a group size, or the size itself. min and max may be written EQUAL, which is how "always five" is said. */
    private static int[] groupOf(JsonObject g) {
        // An absent min is 1 and an absent max equals min: {"max": 3} gives 1..3, {"min": 5} gives
        // 5..5, {} gives 1..1.
        int lo = g.has("min") ? g.get("min").getAsInt() : 1;
        int hi = g.has("max") ? g.get("max").getAsInt() : lo;
        if (lo < 1 || hi < lo) throw new IllegalArgumentException("group: 1 <= min <= max");
        return new int[] { lo, hi };
    }

    /** A cap on how many may stand within a radius. */
    private static int[] radiusCapOf(JsonObject c) {
        int radius = c.get("radius").getAsInt();
        int max = c.get("max").getAsInt();
        // A max of 0 is allowed, while the radius must be at least 1.
        if (radius < 1 || max < 0) throw new IllegalArgumentException("radius_cap: radius >= 1, max >= 0");
        return new int[] { radius, max };
    }

    private static ResourceLocation variantOf(ResourceLocation id, String name) {
        // A bare name takes the file's namespace: "pale" in liberanimalium:wolf becomes
        // liberanimalium:pale.
        var v = ResourceLocation.tryParse(name.contains(":") ? name : id.getNamespace() + ":" + name);
        if (v == null) throw new IllegalArgumentException("variant: not an id: " + name);
        return v;
    }

    /** One merged object read as a rule with no specials. */
    public static SpawnRule parse(ResourceLocation id, JsonObject j) {
        return parse(id, j, List.of());
    }

    /** One already merged object: the shared defaults plus this rule's place. */
    public static SpawnRule parse(ResourceLocation id, JsonObject j,
                                  List<Special> specials) {
        if (!j.has("entity")) throw new IllegalArgumentException("no \"entity\"");
        String entity = j.get("entity").getAsString();
        // A bare entity name takes the file's namespace, as variants do.
        ResourceLocation tid = ResourceLocation.tryParse(
                entity.contains(":") ? entity : id.getNamespace() + ":" + entity);
        if (tid == null || !Regs.hasEntityType(tid))
            throw new IllegalArgumentException("no entity type " + entity);

        EntityType<?> type = Regs.entityType(tid);

        // A rule's weight defaults to 10 and must be at least 1, whereas a special may add 0.
        int weight = j.has("weight") ? j.get("weight").getAsInt() : 10;
        if (weight < 1) throw new IllegalArgumentException("weight below 1");

        var group = j.has("group") ? groupOf(j.getAsJsonObject("group")) : new int[] { 1, 1 };
        // -1 stands for no "world_cap" written, and {0, 0} for no "radius_cap".
        int worldCap = j.has("world_cap") ? j.get("world_cap").getAsInt() : -1;
        var radius = j.has("radius_cap") ? radiusCapOf(j.getAsJsonObject("radius_cap")) : new int[] { 0, 0 };

        Placement placement = Placement.GROUND;
        if (j.has("placement")) {
            // Placement.parse gives null for an unknown word, which fails the rule.
            placement = Placement.parse(j.get("placement").getAsString());
            if (placement == null) throw new IllegalArgumentException("placement: ground, air, cave or fluid");
        }

        List<SpawnCondition> conds = new ArrayList<>();
        if (j.has("conditions"))
            for (JsonElement c : j.getAsJsonArray("conditions"))
                conds.add(SpawnCondition.parse(c));

        var genetics = j.has("genetics")
                ? GeneticsPreset.parse(j.getAsJsonObject("genetics")) : GeneticsPreset.NONE;

        ResourceLocation variant = j.has("variant")
                ? variantOf(id, j.get("variant").getAsString()) : null;

        // The host is derived from the entity type, so every rule for the same type files under
        // the same host.
        return new SpawnRule(
                id, type, SpeciesAssets.hostOf(type), weight,
                group[0], group[1], worldCap, radius[0], radius[1],
                placement, List.copyOf(conds), List.copyOf(specials), genetics, variant, null);
    }
}
