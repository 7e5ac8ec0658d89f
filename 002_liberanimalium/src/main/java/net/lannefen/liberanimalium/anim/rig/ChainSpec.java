/*
 * Turns a JSON object keyed by chain name into per-chain solver parameters and water settings,
 * kept in the order the entries appear. parse walks each entry, hands object entries to
 * chainParams for physics, and reads buoyancy, water_drag and water_follow itself for water. list,
 * pair and rows decode the scalar-or-array shapes these keys allow. Non-object entries and retired
 * knobs do not stop the parse: they become problem strings, and any key a chain leaves out takes
 * its default.
 */
package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.GsonHelper;

/**
 * Per-chain physics and water settings for point chains, read from JSON. Knobs the solver no longer uses are
 * not parsed; a chain that still authors one is reported in problems.
 */
public record ChainSpec(Map<String, PointChain.Params> physics, Map<String, PointChain.Water> water,
                        List<String> problems) {
    /**
     * Returned for a null input, so callers get empty maps rather than null.
     */
    public static final ChainSpec EMPTY = new ChainSpec(Map.of(), Map.of(), List.of());

    /**
     * Fallbacks for keys a chain leaves out; each BASE/TIP pair supplies the two ends when pair or
     * rows finds no usable value.
     */
    static final double DEFAULT_DAMPING = 0.25;
    static final double DEFAULT_STIFFNESS_BASE = 0.10, DEFAULT_STIFFNESS_TIP = 0.01;
    static final double DEFAULT_BEND_BASE = 20, DEFAULT_BEND_TIP = 45;
    static final double DEFAULT_RADIUS_BASE = 0.5, DEFAULT_RADIUS_TIP = 0.1;
    static final double DEFAULT_ASLEEP_FACTOR = 0.20;
    static final double DEFAULT_FRICTION = 0.90;
    static final double DEFAULT_FLOW_STIFFNESS = 0.90, DEFAULT_FLOW_SPEED = 0;

    public ChainSpec {
        // Physics is copied into a read-only map that keeps the parse order; problems is copied
        // into an immutable list.
        physics = Collections.unmodifiableMap(new LinkedHashMap<>(physics));
        problems = List.copyOf(problems);
    }

    public static ChainSpec parse(JsonObject json) {
        if (json == null) return EMPTY;
        Map<String, PointChain.Params> physics = new LinkedHashMap<>();
        Map<String, PointChain.Water> water = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // A non-object entry is reported and skipped, so that chain gets neither physics nor
            // water settings.
            if (!entry.getValue().isJsonObject()) {
                problems.add("chain physics " + entry.getKey() + " is not an object");
                continue;
            }
            JsonObject chain = entry.getValue().getAsJsonObject();
            physics.put(entry.getKey(), chainParams(entry.getKey(), chain, problems));
            // water_drag is a pair, [along, across], or one scalar for both.
            double[] drag = pair(chain, "water_drag",
                    PointChain.Water.DEFAULT.dragAlong(), PointChain.Water.DEFAULT.dragAcross());
            // water_follow defaults to a factor of 1 at both ends and, like stiffness, accepts a
            // per-link list of two or more.
            water.put(entry.getKey(), new PointChain.Water(
                    GsonHelper.getAsDouble(chain, "buoyancy", PointChain.Water.DEFAULT.buoyancy()),
                    drag[0], drag[1], rows(chain, "water_follow", 1, 1)));
        }
        return new ChainSpec(physics, water, problems);
    }

    private static PointChain.Params chainParams(String chain, JsonObject json, List<String> problems) {
        // Retired keys are only reported; their values are never read.
        if (json.has("gravity"))
            problems.add("chain " + chain + " authors gravity, which is the world's (RigTuning.CHAIN_GRAVITY)");
        if (json.has("held_stiffness"))
            problems.add("chain " + chain + " authors held_stiffness, replaced by flow");
        if (json.has("contact"))
            problems.add("chain " + chain + " authors contact; the hard cone is measured from the parent now" +
                    " and the contact cone is gone");
        if (json.has("iterations"))
            problems.add("chain " + chain + " authors iterations; the chain is solved in one sweep");
        double[] radius = pair(json, "radius", DEFAULT_RADIUS_BASE, DEFAULT_RADIUS_TIP);
        double[] bend = pair(json, "bend", DEFAULT_BEND_BASE, DEFAULT_BEND_TIP);
        // bend may also be a per-link list. With three or more entries, the base is the second
        // entry and the tip the last, and the list is kept: [10, 20, 30, 40] gives base 20 and tip
        // 40. A scalar or a two-entry list leaves bendRows null, so only the pair applies.
        double[] bendRows = list(json, "bend");
        if (bendRows != null && bendRows.length >= 3) bend = new double[]{bendRows[1], bendRows[bendRows.length - 1]};
        else bendRows = null;
        // cone is null when absent, empty or not a number or array; a scalar becomes a one-entry
        // array.
        double[] cone = list(json, "cone");
        double[] flow = pair(json, "flow", DEFAULT_FLOW_STIFFNESS, DEFAULT_FLOW_SPEED);
        // Without this, pair would copy a scalar flow into the speed too; with it, flow 0.8 gives
        // stiffness 0.8 and speed 0.
        if (json.has("flow") && json.get("flow").isJsonPrimitive()) flow[1] = 0;
        return new PointChain.Params(
                GsonHelper.getAsDouble(json, "damping", DEFAULT_DAMPING),
                rows(json, "stiffness", DEFAULT_STIFFNESS_BASE, DEFAULT_STIFFNESS_TIP),
                bend[0], bend[1], radius[0], radius[1],
                GsonHelper.getAsDouble(json, "asleep_stiffness", DEFAULT_ASLEEP_FACTOR),
                GsonHelper.getAsDouble(json, "friction", DEFAULT_FRICTION),
                flow[0], flow[1],
                GsonHelper.getAsDouble(json, "tip", 0),
                GsonHelper.getAsBoolean(json, "head_led", false),
                bendRows, cone);
    }

    /** A key as a list of rows; a scalar is one row; null for absent, empty or any other kind. */
    private static double[] list(JsonObject json, String key) {
        if (!json.has(key)) return null;
        JsonElement e = json.get(key);
        if (e.isJsonPrimitive()) return new double[]{e.getAsDouble()};
        if (!e.isJsonArray() || e.getAsJsonArray().isEmpty()) return null;
        JsonArray array = e.getAsJsonArray();
        double[] out = new double[array.size()];
        // A non-numeric element makes getAsDouble throw, and the exception escapes parse.
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsDouble();
        return out;
    }

    /** A key as a (base, tip) pair. A scalar broadcasts. Anything else keeps the defaults. */
    private static double[] pair(JsonObject json, String key, double base, double tip) {
        // Only an array of exactly two is read as (base, tip); [0.3] or a three-entry array keeps
        // the defaults.
        if (json.has(key) && json.get(key).isJsonArray() && json.getAsJsonArray(key).size() == 2) {
            JsonArray array = json.getAsJsonArray(key);
            return new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble()};
        }
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            double both = json.get(key).getAsDouble();
            return new double[]{both, both};
        }
        return new double[]{base, tip};
    }

    /** A keyed value as one factor per link: a list of two or more is taken as is, anything else is the pair. */
    private static double[] rows(JsonObject json, String key, double base, double tip) {
        if (json.has(key) && json.get(key).isJsonArray()) {
            JsonArray array = json.getAsJsonArray(key);
            // A list of two or more is kept whole, one factor per link: [0.2, 0.1, 0.05] gives
            // three factors. An empty or one-entry array and any non-array go to pair, so a scalar
            // 0.2 gives [0.2, 0.2].
            if (array.size() >= 2) {
                double[] out = new double[array.size()];
                for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsDouble();
                return out;
            }
        }
        return pair(json, key, base, tip);
    }
}
