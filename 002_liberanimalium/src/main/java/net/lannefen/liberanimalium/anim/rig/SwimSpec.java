/*
 * Reads a swim description from JSON into a SwimSpec, and separately lists shape problems in the
 * same JSON. parse takes each section with a fallback from EMPTY, Legs.NONE or Wings.NONE. Both
 * "bones" and "under.bones" go through tracks, which uses axes and wave to turn number lists into
 * Wave terms, with numbers and pair as the shared low-level readers. problems walks the same
 * "bones" sections but reports bad axes as messages where parse silently drops them. Wave.at then
 * evaluates one axis at a given stroke phase.
 */
package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.util.SpecReader;

/**
 * The swimming motion written as data: per-bone waves and the settings around
 * them. A wave is a list of {@code [k, amplitude, phase, ...]} terms, summed as
 * sines in degrees, where {@code k} is the harmonic of the stroke phase.
 */
public record SwimSpec(
        // Pair read from "rate".
        double[] rate,
        // Pair read from "amplitude".
        double[] amplitude,
        SwimSpec.Legs legs,
        SwimSpec.Wings wings,
        // Waves per bone, read from "bones".
        Map<String, SwimSpec.Track> bones,
        // Waves per bone, read from "under.bones".
        Map<String, SwimSpec.Track> under,
        // Points read from the "float" list.
        List<SwimSpec.Floater> floats,
        // Roles read from "roles".
        Map<String, SwimRoles.Role> roles,
        // Roles read from "under.roles".
        Map<String, SwimRoles.Role> underRoles,
        // Bone lists per role, read from "role_roots".
        Map<String, List<String>> roleRoots,
        double scale,
        List<String> still,
        // Scale per bone, read from "bone_scale".
        Map<String, Double> boneScale) {

    /** A point entry of the "float" list. */
    public record Floater(String bone, String point, double depth, boolean move,
            // 0 for x, 1 for y, 2 for z.
            int axis,
            String wing, double max) {}

    /**
     * Leg settings. Inside a present "legs" object, only splay entries of exactly three numbers
     * are kept, and a missing paddle or tuck falls back to NONE's values.
     */
    public record Legs(
            Set<String> bones,
            // Three numbers per leg.
            Map<String, double[]> splay,
            double paddle,
            double[] tuck) {
        /**
         * Used whole when "legs" is absent or not an object; its paddle 0.15 and tuck {0.5, 0.8}
         * are also the per-key defaults inside a present "legs" object.
         */
        public static final Legs NONE = new Legs(Set.of(), Map.of(), 0.15, new double[] {0.5, 0.8});
    }

    /**
     * Inside a present "wings" object, open and turn default to 0 and fold to NONE's 0.5.
     */
    public record Wings(
            Set<String> left,
            Set<String> right,
            double open,
            double turn,
            double fold) {
        public static final Wings NONE = new Wings(Set.of(), Set.of(), 0.0, 0.0, 0.5);
    }

    /**
     * Returned for a null JSON object, and its rate and amplitude pairs are the fallbacks whenever
     * those keys are missing or not exactly two numbers.
     */
    public static final SwimSpec EMPTY = new SwimSpec(new double[] {0.3, 0.8}, new double[] {0.35, 1.0},
            Legs.NONE, Wings.NONE, Map.of(), Map.of(), List.of(), Map.of(), Map.of(), Map.of(), 1.0, List.of(),
            Map.of());

    /** A bone's waves: three axes each for rotation and position; an axis or a whole array may be null. */
    public record Track(Wave[] rot, Wave[] pos) {}

    /**
     * Parallel arrays with one entry per term, all of the same length as built by wave.
     */
    public record Wave(int[] harmonic, double[] amplitude, double[] phase) {
        /** The sum of the terms at [phaseDeg] degrees of the stroke, times [share]. */
        public double at(double phaseDeg, double share) {
            double sum = 0;
            for (int i = 0; i < harmonic.length; i++) {
                // Example: one term k=2, amplitude 10, phase 90 at phaseDeg 0 gives 10*sin(90°) =
                // 10; at phaseDeg 45 it gives 10*sin(180°) = 0.
                sum += amplitude[i] * Math.sin(Math.toRadians(harmonic[i] * phaseDeg + phase[i]));
            }
            // Scaling after summing, so share 0.5 turns the 10 above into 5.
            return share * sum;
        }
    }

    /** True when there are no waves, float points or roles. */
    public boolean isEmpty() {
        // Rate, amplitude, legs, wings, scale, still, roleRoots and boneScale are not checked, so
        // a spec holding only those still counts as empty.
        return bones.isEmpty() && under.isEmpty() && floats.isEmpty() && roles.isEmpty()
                && underRoles.isEmpty();
    }

    public static SwimSpec parse(JsonObject json) {
        // A null object short-circuits to EMPTY, so none of the readers below ever see null.
        if (json == null) return EMPTY;
        double[] rate = pair(json, "rate", EMPTY.rate);
        double[] amplitude = pair(json, "amplitude", EMPTY.amplitude);

        Legs legs = Legs.NONE;
        if (json.has("legs") && json.get("legs").isJsonObject()) {
            JsonObject l = json.getAsJsonObject("legs");
            Map<String, double[]> splay = new LinkedHashMap<>();
            if (l.has("splay") && l.get("splay").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : l.getAsJsonObject("splay").entrySet()) {
                    // A splay value that is not an all-number list, or whose length is not 3, is
                    // dropped without a message.
                    double[] v = numbers(e.getValue());
                    if (v != null && v.length == 3) {
                        splay.put(e.getKey(), v);
                    }
                }
            }
            // Map.copyOf does not keep the insertion order that the LinkedHashMap held.
            legs = new Legs(Set.copyOf(SpecReader.strings(l, "bones")), Map.copyOf(splay),
                    SpecReader.num(l, "paddle", Legs.NONE.paddle), pair(l, "tuck", Legs.NONE.tuck));
        }

        Wings wings = Wings.NONE;
        if (json.has("wings") && json.get("wings").isJsonObject()) {
            JsonObject w = json.getAsJsonObject("wings");
            wings = new Wings(Set.copyOf(SpecReader.strings(w, "left")),
                    Set.copyOf(SpecReader.strings(w, "right")),
                    SpecReader.num(w, "open", 0), SpecReader.num(w, "turn", 0), SpecReader.num(w, "fold", Wings.NONE.fold));
        }

        Map<String, Track> bones = tracks(json);
        // The "under" object is read with the same tracks reader, so its bones follow the same
        // rules as the top-level ones.
        Map<String, Track> under = json.has("under") && json.get("under").isJsonObject()
                ? tracks(json.getAsJsonObject("under"))
                : Map.of();
        List<Floater> floats = new ArrayList<>();
        if (json.has("float") && json.get("float").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("float")) {
                // Entries that are not objects, or that lack "bone" or "point", are skipped.
                if (!e.isJsonObject()) continue;
                JsonObject f = e.getAsJsonObject();
                if (!f.has("bone") || !f.has("point")) continue;
                boolean move = f.has("move") && f.get("move").getAsBoolean();
                String axis = f.has("axis") ? f.get("axis").getAsString() : "x";
                // Any axis value other than "y" or "z", including an unknown string, maps to 0
                // (x).
                int a = "y".equals(axis) ? 1 : "z".equals(axis) ? 2 : 0;
                String wing = f.has("wing") ? f.get("wing").getAsString() : null;
                // Depth defaults to 0, and max defaults to 48 for moving points and 40 otherwise.
                floats.add(new Floater(f.get("bone").getAsString(), f.get("point").getAsString(),
                        SpecReader.num(f, "depth", 0), move, a, wing, SpecReader.num(f, "max", move ? 48 : 40)));
            }
        }
        // The "under" section, whose roles fill underRoles.
        JsonObject deep = json.has("under") && json.get("under").isJsonObject()
                ? json.getAsJsonObject("under") : null;
        Map<String, List<String>> roots = new LinkedHashMap<>();
        if (json.has("role_roots") && json.get("role_roots").isJsonObject()) {
            for (String role : json.getAsJsonObject("role_roots").keySet()) {
                // Each key of "role_roots" becomes one role, with its list read by
                // SpecReader.strings from that same object.
                roots.put(role, List.copyOf(SpecReader.strings(json.getAsJsonObject("role_roots"), role)));
            }
        }

        // When "under" is absent, SwimRoles.parse receives null for underRoles.
        return new SwimSpec(rate, amplitude, legs, wings, bones, under, List.copyOf(floats),
                Map.copyOf(SwimRoles.parse(SpecReader.object(json, "roles"))),
                Map.copyOf(SwimRoles.parse(deep == null ? null : SpecReader.object(deep, "roles"))),
                Map.copyOf(roots), SpecReader.num(json, "scale", 1), List.copyOf(SpecReader.strings(json, "still")),
                boneScale(json));
    }

    private static Map<String, Double> boneScale(JsonObject json) {
        Map<String, Double> out = new LinkedHashMap<>();
        JsonObject scales = SpecReader.object(json, "bone_scale");
        // A missing or non-object "bone_scale" yields an empty map.
        if (scales == null) return Map.of();
        for (Map.Entry<String, JsonElement> e : scales.entrySet()) {
            // Only primitive values are kept; arrays, objects and JSON null are skipped.
            if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsDouble());
        }
        return Map.copyOf(out);
    }

    private static Map<String, Track> tracks(JsonObject json) {
        Map<String, Track> bones = new LinkedHashMap<>();
        if (json.has("bones") && json.get("bones").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("bones").entrySet()) {
                // Non-object bone entries are skipped, matching what problems ignores.
                if (!e.getValue().isJsonObject()) continue;
                JsonObject b = e.getValue().getAsJsonObject();
                Wave[] rot = axes(b.get("rot"));
                Wave[] pos = axes(b.get("pos"));
                // A bone is dropped when neither "rot" nor "pos" is a three-entry array, so every
                // kept Track has at least one non-null array.
                if (rot == null && pos == null) continue;
                bones.put(e.getKey(), new Track(rot, pos));
            }
        }
        return Map.copyOf(bones);
    }

    private static Wave[] axes(JsonElement e) {
        // Anything but an array of exactly three entries gives null for the whole rot or pos.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 3) return null;
        Wave[] out = new Wave[3];
        // Each axis is read on its own; a JSON null or malformed axis becomes a null Wave while
        // its siblings are kept.
        for (int i = 0; i < 3; i++) out[i] = wave(e.getAsJsonArray().get(i));
        return out;
    }

    private static Wave wave(JsonElement e) {
        double[] v = numbers(e);
        // The list must be a positive multiple of three, or the axis is null.
        if (v == null || v.length == 0 || v.length % 3 != 0) return null;
        // Example: [1, 10, 0, 2, 5, 90] gives n=2, harmonics {1, 2}, amplitudes {10, 5} and phases
        // {0, 90}.
        int n = v.length / 3;
        int[] k = new int[n];
        double[] a = new double[n];
        double[] p = new double[n];
        for (int i = 0; i < n; i++) {
            // Harmonics are rounded to the nearest integer, so 1.6 becomes 2.
            k[i] = (int) Math.round(v[3 * i]);
            a[i] = v[1 + 3 * i];
            p[i] = v[2 + 3 * i];
        }
        return new Wave(k, a, p);
    }

    /** Shape problems in the spec, as messages for the author: axes that are not
     *  three entries, and axes that are not lists of wave triples. */
    public static List<String> problems(JsonObject json) {
        List<String> out = new ArrayList<>();
        // A null object yields an empty list rather than null.
        if (json == null) return out;
        problems(json, "bones", out);
        if (json.has("under") && json.get("under").isJsonObject()) {
            problems(json.getAsJsonObject("under"), "under", out);
        }
        out.addAll(SwimRoles.problems(SpecReader.object(json, "roles"), "roles"));
        if (json.has("under") && json.get("under").isJsonObject()) {
            out.addAll(SwimRoles.problems(SpecReader.object(json.getAsJsonObject("under"), "roles"),
                    "under.roles"));
        }
        return out;
    }

    private static void problems(JsonObject json, String where, List<String> out) {
        // Mirrors the conditions in axes and wave, so each message marks data that parse would
        // drop or null out.
        if (!json.has("bones") || !json.get("bones").isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("bones").entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            for (String key : new String[] {"rot", "pos"}) {
                JsonElement axes = e.getValue().getAsJsonObject().get(key);
                if (axes == null) continue;
                // One message for the whole rot or pos, then its axes are not inspected.
                if (!axes.isJsonArray() || axes.getAsJsonArray().size() != 3) {
                    out.add(where + " " + e.getKey() + "." + key + ": three axes, each waves or null");
                    continue;
                }
                for (JsonElement axis : axes.getAsJsonArray()) {
                    // An explicit JSON null axis is allowed, matching the null Wave that parse
                    // stores.
                    if (axis.isJsonNull()) continue;
                    double[] v = numbers(axis);
                    // One message per bad axis, so two bad axes in one rot give two identical
                    // messages.
                    if (v == null || v.length == 0 || v.length % 3 != 0) {
                        out.add(where + " " + e.getKey() + "." + key + ": an axis is [k, a, p, ...] "
                                + "waves; the held pose belongs in the swim_stance clip");
                    }
                }
            }
        }
    }

    private static double[] numbers(JsonElement e) {
        // Non-arrays and missing elements give null.
        if (e == null || !e.isJsonArray()) return null;
        JsonArray array = e.getAsJsonArray();
        double[] out = new double[array.size()];
        for (int i = 0; i < out.length; i++) {
            // A single non-primitive element, such as a nested array or null, rejects the whole
            // list; an empty array yields an empty result, not null.
            if (!array.get(i).isJsonPrimitive()) return null;
            out[i] = array.get(i).getAsDouble();
        }
        return out;
    }

    private static double[] pair(JsonObject json, String key, double[] fallback) {
        double[] v = json.has(key) ? numbers(json.get(key)) : null;
        // Only exactly two numbers replace the fallback; the fallback array itself is returned,
        // not a copy.
        return v != null && v.length == 2 ? v : fallback;
    }
}
