package net.lannefen.liberanimalium.anim.core.binding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.anim.core.clip.Easing;

/**
 * Walks a parsed binding and names what is wrong with it.
 *
 * <p>The walk is driven by {@link BindingSchema}. What is checked: a key the schema
 * does not know; a value of the wrong shape, and one outside the range the schema
 * names; a reference (a layer, a group, a limb, a state, a pass, a bone, a clip, a
 * preset, an easing) that names nothing the asset or the host carries; a condition
 * that asks after an unknown signal or compares a value in an unknown way.</p>
 *
 * <p>A host signal ({@code host:key}) is not checked, only noted.</p>
 *
 * <p>Severity: {@code true} is an error; {@code false} is a warning, such as a value
 * outside its range or a reference in a place where it may be left unresolved.</p>
 */
public final class BindingCheck {

    /** The pass names a binding may refer to. */
    public static final List<String> PASSES = List.of("size", "attitude", "extract", "body_bank", "swim",
            "pin_in", "leg_turn", "look", "eyes", "body", "axial", "wings", "limbs", "grip", "pin_out", "hitbox");

    /** The host's real names the check can test against; a null set is not tested. */
    public record Names(Set<String> bones, Set<String> clips, Set<String> presets) { }

    /**
     * One complaint: where, what, and whether it is an error.
     *
     * @param keys the path from the asset's root, one key a member (a list item shown
     *             as its key with {@code []})
     * @param text what is wrong
     * @param error {@code true} an error; {@code false} a warning
     */
    public record Problem(List<String> keys, String text, boolean error) {
        public String path() {
            // Keys joined by dots: ["controllers", "main", "states[]"] gives
            // "controllers.main.states[]".
            return String.join(".", keys);
        }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("path", path());
            JsonArray k = new JsonArray();
            keys.forEach(k::add);
            o.add("keys", k);
            o.addProperty("text", text);
            o.addProperty("error", error);
            return o;
        }
    }

    private final Names names;
    private final List<Problem> problems = new ArrayList<>();

    private final Set<String> layers = new HashSet<>();
    private final Set<String> groups = new HashSet<>();
    private final Set<String> limbs = new HashSet<>();
    /**
     * The empty prefix comes first, so a bone's bare name is tried before any rig prefix is put in
     * front of it.
     */
    private final List<String> prefixes = new ArrayList<>(List.of(""));
    private JsonObject clipRenames = new JsonObject();
    private Set<String> states = Set.of();

    private BindingCheck(Names names) {
        this.names = names;
    }

    /**
     * Check one parsed asset.
     *
     * @param binding the parsed {@code .binding}
     * @param names what the host carries, or null (references to unknown sets are
     *              then not tested)
     * @return the complaints, in walk order; empty when nothing was found
     */
    public static List<Problem> check(JsonObject binding, Names names) {
        // A null names becomes three null sets, so the later lookups need no null check and every
        // host reference is left untested.
        BindingCheck c = new BindingCheck(names == null ? new Names(null, null, null) : names);
        // The tables are filled before the walk so that a reference may name a layer, group or
        // limb declared later in the asset.
        c.collect(binding);
        c.walk(binding, List.of());
        return c.problems;
    }

    /** The complaints as a wire array of {@link Problem#toJson}. */
    public static JsonArray toJson(List<Problem> problems) {
        JsonArray a = new JsonArray();
        for (Problem p : problems) {
            a.add(p.toJson());
        }
        return a;
    }

    // ---- the tables the rest of the asset answers to ----

    private void collect(JsonObject b) {
        if (b.has("layers") && b.get("layers").isJsonArray()) {
            for (JsonElement l : b.getAsJsonArray("layers")) {
                if (l.isJsonObject() && l.getAsJsonObject().has("name")) {
                    layers.add(l.getAsJsonObject().get("name").getAsString());
                }
            }
        }
        if (b.has("bone_groups") && b.get("bone_groups").isJsonObject()) {
            groups.addAll(b.getAsJsonObject("bone_groups").keySet());
        }
        // Always accepted as a bone group, whether or not the asset's bone_groups declares it.
        groups.add("grip_limbs"); // built in
        JsonObject steps = obj(b, "steps");
        JsonObject l = steps == null ? null : obj(steps, "limbs");
        if (l != null) {
            limbs.addAll(l.keySet());
        }
        JsonObject clips = obj(b, "clips");
        if (clips != null) {
            clipRenames = clips;
        }
        JsonObject rig = obj(b, "rig");
        if (rig != null && rig.has("prefixes") && rig.get("prefixes").isJsonArray()) {
            for (JsonElement p : rig.getAsJsonArray("prefixes")) {
                if (!prefixes.contains(p.getAsString())) {
                    prefixes.add(p.getAsString());
                }
            }
        }
    }

    // ---- the walk ----

    private void walk(JsonElement value, List<String> path) {
        if (!path.isEmpty()) {
            BindingSchema.Entry e = BindingSchema.find(path);
            if (e == null) {
                problems.add(new Problem(path, "no such key", true));
                return; // an unknown key's contents are not read
            }
            // A null under a known key is accepted as it stands, with no shape or range check.
            if (value.isJsonNull()) {
                return;
            }
            if (!fits(e, value, path)) {
                return; // wrong shape: its members are not worth reaching for
            }
            if (e.kind() == BindingSchema.Kind.CONDITION) {
                if (value.isJsonObject()) {
                    condition(value.getAsJsonObject(), path);
                }
                return; // a condition is read whole; its members are not keys
            }
            ref(e, value, path);
            if (e.kind() != BindingSchema.Kind.OBJECT && e.kind() != BindingSchema.Kind.MAP
                    && e.kind() != BindingSchema.Kind.LIST) {
                return; // a leaf: nothing under it is read
            }
        }
        if (value.isJsonObject()) {
            // Entering each controllers.<name> object swaps in that controller's own states before
            // its members are walked, so a state reference is tested against its own controller
            // even when "states" comes after it.
            if (path.size() == 2 && path.get(0).equals("controllers")) {
                JsonObject s = obj(value.getAsJsonObject(), "states");
                states = s == null ? Set.of() : s.keySet();
            }
            for (Map.Entry<String, JsonElement> m : value.getAsJsonObject().entrySet()) {
                walk(m.getValue(), with(path, m.getKey()));
            }
        } else if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                walk(item, item(path));
            }
        }
    }

    private static List<String> with(List<String> path, String key) {
        List<String> out = new ArrayList<>(path.size() + 1);
        out.addAll(path);
        out.add(key);
        return out;
    }

    private static List<String> item(List<String> path) {
        List<String> out = new ArrayList<>(path);
        // The last key takes the list marker, so ["layers"] becomes ["layers[]"]. Every item of
        // that list shares the one path. The root is always an object, so the path is never empty
        // here.
        out.set(out.size() - 1, out.get(out.size() - 1) + "[]");
        return out;
    }

    private boolean fits(BindingSchema.Entry e, JsonElement v, List<String> path) {
        boolean ok = switch (e.kind()) {
            case OBJECT, MAP, CONDITION -> v.isJsonObject();
            case LIST -> v.isJsonArray();
            case NUMBER, INT -> number(v);
            case BOOL -> v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean();
            case STRING -> v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
            // Schema choices match regardless of case; signal choices in condition() do not.
            case ENUM -> v.isJsonPrimitive()
                    && e.choices().stream().anyMatch(c -> c.equalsIgnoreCase(v.getAsString()));
            case EXPR -> v.isJsonPrimitive(); // any primitive
            // A row is one bare number or a list of one or more numbers. A pair is one bare number
            // or a list of one or two.
            case ROW -> number(v) || numbers(v, 1, Integer.MAX_VALUE);
            case VEC3 -> numbers(v, 3, 3);
            case PAIR -> number(v) || numbers(v, 1, 2);
            case RAW -> true; // any shape
        };
        if (!ok) {
            problems.add(new Problem(path, e.kind() == BindingSchema.Kind.ENUM
                    ? "one of " + e.choices() : "wants " + e.kind().name().toLowerCase(Locale.ROOT), true));
            return false;
        }
        // A range miss is only a warning, and the first value outside stops the scan. With 0..1
        // and [0.5, 2, -1], only 2 is reported.
        if (e.min() != null || e.max() != null) {
            for (double d : values(v)) {
                if ((e.min() != null && d < e.min()) || (e.max() != null && d > e.max())) {
                    problems.add(new Problem(path,
                            d + " is outside " + (e.min() == null ? "" : e.min())
                            + ".." + (e.max() == null ? "" : e.max()), false));
                    break;
                }
            }
        }
        return true;
    }

    private void ref(BindingSchema.Entry e, JsonElement v, List<String> path) {
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) {
            return;
        }
        String name = v.getAsString();
        String miss = switch (e.ref()) {
            case LAYER -> layers.contains(name) ? null : "no layer named " + name;
            case BONE_GROUP -> groups.contains(name) ? null : "no bone group named " + name;
            case LIMB -> limbs.contains(name) ? null : "no limb named " + name;
            // An empty states set accepts any name, so a controller without states reports nothing
            // here.
            case STATE -> states.isEmpty() || states.contains(name) ? null : "no state named " + name;
            case PASS -> PASSES.contains(name) ? null : "no pass named " + name;
            case EASING -> Easing.named(name) != null ? null : "no easing named " + name;
            case BONE -> names.bones() == null || name.isEmpty() || bone(name) || muzzle(path, name)
                    ? null : "no bone named " + name;
            case CLIP -> names.clips() == null || clip(name) ? null : "no clip named " + name;
            case PRESET -> names.presets() == null || names.presets().contains(name)
                    ? null : "no swim preset named " + name;
            default -> null; // nothing to look up
        };
        if (miss != null) {
            problems.add(new Problem(path, miss,
                    !optional(path) && !(e.ref() == BindingSchema.Ref.BONE && anyBody(path))));
        }
    }

    private boolean bone(String name) {
        for (String prefix : prefixes) {
            if (names.bones().contains(prefix + name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyBody(List<String> path) {
        return path.contains("groups[]");
    }

    /** A {@code muzzle} under {@code tracked} is accepted without a bone of that name. */
    private static boolean muzzle(List<String> path, String name) {
        // Only the second key is looked at, so a muzzle anywhere under a top-level tracked member
        // passes.
        return name.equals("muzzle") && path.size() > 1 && path.get(1).equals("tracked");
    }

    private boolean clip(String name) {
        // A name in the clips table is first mapped to its file. The file then matches a host clip
        // exactly or as the part after a dot: "walk" matches "mob.walk".
        String file = clipRenames.has(name) && clipRenames.get(name).isJsonPrimitive()
                ? clipRenames.get(name).getAsString() : name;
        for (String c : names.clips()) {
            if (c.equals(file) || c.endsWith("." + file)) {
                return true;
            }
        }
        return false;
    }

    /** Paths where a missing reference is only a warning: pool items, events and states. */
    private boolean optional(List<String> path) {
        return path.contains("pool[]")
                || path.get(0).equals("events") || path.contains("states");
    }

    private void condition(JsonObject when, List<String> path) {
        for (Map.Entry<String, JsonElement> m : when.entrySet()) {
            String key = m.getKey();
            JsonElement v = m.getValue();
            List<String> at = with(path, key);
            if (key.equals("not") && v.isJsonObject()) {
                condition(v.getAsJsonObject(), at);
                continue;
            }
            // A trailing "In" is dropped only when the full key is not itself a signal, so
            // "attackIn" is checked as attack.
            String signal = key.endsWith("In") && SignalTable.find(key) == null
                    ? key.substring(0, key.length() - 2) : key;
            SignalTable.Signal s = SignalTable.find(signal);
            if (s == null) {
                problems.add(new Problem(at, key.indexOf(':') >= 0
                        ? "a host signal: not checked" : "no signal named " + key, key.indexOf(':') < 0));
                continue;
            }
            switch (s.kind()) {
                case BOOL -> {
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) {
                        problems.add(new Problem(at, "wants true or false", true));
                    }
                }
                case ENUM -> {
                    List<String> given = new ArrayList<>();
                    if (v.isJsonArray()) {
                        v.getAsJsonArray().forEach(x -> {
                            if (x.isJsonPrimitive()) {
                                given.add(x.getAsString());
                            } else {
                                problems.add(new Problem(at, "wants a value or a list of values", true));
                            }
                        });
                    } else if (v.isJsonPrimitive()) {
                        given.add(v.getAsString());
                    } else {
                        problems.add(new Problem(at, "wants a value or a list of values", true));
                    }
                    for (String g : given) {
                        if (!s.choices().contains(g)) {
                            // Exact, case-sensitive match. An unknown activity is only a warning;
                            // any other unknown choice is an error.
                            problems.add(new Problem(at, g + " is not one of " + s.choices(), !key.equals("activity")));
                        }
                    }
                }
                case SCALAR -> {
                    // A string starting with "$" stands in for a number and is not looked into
                    // further.
                    if (!number(v) && !(v.isJsonPrimitive() && v.getAsString().startsWith("$"))) {
                        if (!v.isJsonObject()) {
                            problems.add(new Problem(at, "wants a number (at least) or {\"<\": n} and the like", true));
                        } else {
                            // Only the operator names are checked; the operands under them are
                            // not.
                            for (Map.Entry<String, JsonElement> op : v.getAsJsonObject().entrySet()) {
                                if (!Set.of("<", ">", "<=", ">=", "==", "lt", "gt", "lte", "gte",
                                        "eq", "min", "max", "between").contains(op.getKey())) {
                                    problems.add(new Problem(with(at, op.getKey()), "no such comparison", true));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean number(JsonElement v) {
        return v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber();
    }

    private static boolean numbers(JsonElement v, int min, int max) {
        if (!v.isJsonArray()) {
            return false;
        }
        JsonArray a = v.getAsJsonArray();
        if (a.size() < min || a.size() > max) {
            return false;
        }
        for (JsonElement x : a) {
            if (!number(x)) {
                return false;
            }
        }
        return true;
    }

    private static List<Double> values(JsonElement v) {
        List<Double> out = new ArrayList<>();
        if (number(v)) {
            out.add(v.getAsDouble());
        } else if (v.isJsonArray()) {
            for (JsonElement x : v.getAsJsonArray()) {
                if (number(x)) {
                    out.add(x.getAsDouble());
                }
            }
        }
        return out;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }
}
