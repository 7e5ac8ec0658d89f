package net.lannefen.liberanimalium.anim.core.flow;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.molang.Expression;

/**
 * The flow section of a phenotype: mediums, each holding groups of gated clip entries.
 *
 * <p>Entries keep their key order, except that an entry naming a {@code before} is moved just ahead of the sibling it names.
 *
 * @param mediums the mediums in the order they were read
 */
public record DriveSpec(List<Medium> mediums) {

    public static final DriveSpec EMPTY = new DriveSpec(List.of());

    /**
     * One medium, gated by {@code when}, holding the groups below it.
     *
     * @param when  1 in the medium, 0 out, between them where the gate says; its own rise / fall are this ease
     * @param tempo scales the clip clocks while the medium is awake
     * @param beat  per entry name, the rate of a beat-clocked clip
     */
    public record Medium(String name, Expression when, double rise, double fall, double smooth, Expression tempo,
                         java.util.Map<String, java.lang.Double> beat, List<Group> groups) {}

    /**
     * What asks one question, for the entries under it. Runs only inside its medium: the medium's weight scales its answer.
     */
    public record Group(String name, Expression when, double rise, double fall, double smooth, Map<String, Entry> entries) {}

    /**
     * One candidate: when its gate holds it joins its group's allocation.
     *
     * @param play    an explicit clip name, used in place of the key
     * @param silent  carries weight but plays no clip
     * @param speed   above 0 the clip is clocked by speed, 0 for the wall clock
     * @param hold    holds the clip instead of looping it
     * @param before  the entry this sits ahead of
     */
    public record Entry(Expression when, String play, java.util.List<String> pool, boolean silent, boolean optional,
                        double speed, double max, boolean reverse, boolean hold, boolean steps, boolean stepsMoving, boolean clipSteps,
                        java.util.List<String> limbsOff, String onEnter, String before, double rise, double fall, double smooth) {
        /** The clips this answers for: none when silent, the pool when it declares one, else its play, else its own name. */
        public List<String> clips(String key) {
            // Silent entries resolve no clips even when they name some. problems() reports that
            // case.
            if (silent) return List.of();
            // A declared pool overrides play.
            if (!pool.isEmpty()) return pool;
            return List.of(play == null ? key : play);
        }
    }

    public boolean isEmpty() { return mediums.isEmpty(); }

    public static DriveSpec parse(JsonObject json) {
        if (json == null) return EMPTY;
        List<Medium> mediums = new ArrayList<>();
        for (var m : json.entrySet()) {
            // Every top-level object is a medium. Values that are not objects are skipped.
            if (!m.getValue().isJsonObject()) continue;
            JsonObject medium = m.getValue().getAsJsonObject();
            Expression when = expr(medium, "when", ONE);
            // Defaults are rise 5, fall 8 and smooth 0. Groups inherit these when unset, and
            // entries inherit the group's.
            double rise = num(medium, "rise", 5.0), fall = num(medium, "fall", 8.0), smooth = num(medium, "smooth", 0.0);
            Expression tempo = expr(medium, "tempo", ONE);
            Map<String, java.lang.Double> beat = new LinkedHashMap<>();
            if (medium.has("beat") && medium.get("beat").isJsonObject()) {
                for (var e : medium.getAsJsonObject("beat").entrySet()) {
                    // A non-numeric string here makes getAsDouble throw, which aborts the whole
                    // parse.
                    if (e.getValue().isJsonPrimitive()) beat.put(e.getKey(), e.getValue().getAsDouble());
                }
            }
            List<Group> groups = new ArrayList<>();
            for (var g : medium.entrySet()) {
                // Any object key outside MEDIUM_KEYS is a group, so no group can be named when,
                // rise, fall, smooth, tempo or beat.
                if (MEDIUM_KEYS.contains(g.getKey()) || !g.getValue().isJsonObject()) continue;
                JsonObject group = g.getValue().getAsJsonObject();
                // Unset group eases fall back to the medium's.
                double groupRise = num(group, "rise", rise), groupFall = num(group, "fall", fall);
                double groupSmooth = num(group, "smooth", smooth);
                Map<String, Entry> entries = new LinkedHashMap<>();
                if (group.has("clips") && group.get("clips").isJsonObject()) {
                    for (var e : group.getAsJsonObject("clips").entrySet()) {
                        if (!e.getValue().isJsonObject()) continue;
                        entries.put(e.getKey(), entry(e.getValue().getAsJsonObject(),
                                groupRise, groupFall, groupSmooth));
                    }
                }
                groups.add(new Group(g.getKey(), expr(group, "when", ONE),
                        groupRise, groupFall, groupSmooth, ordered(entries)));
            }
            // Map.copyOf drops the beat order. Beats are only looked up by entry name.
            mediums.add(new Medium(m.getKey(), when, rise, fall, smooth, tempo, Map.copyOf(beat), List.copyOf(groups)));
        }
        return new DriveSpec(List.copyOf(mediums));
    }

    /** Keys in their order, then each entry with a {@code before} moved just ahead of the entry it names; unknown or self names are ignored. */
    private static Map<String, Entry> ordered(Map<String, Entry> entries) {
        List<String> order = new ArrayList<>(entries.keySet());
        for (var e : entries.entrySet()) {
            String before = e.getValue().before();
            if (before == null || !entries.containsKey(before) || before.equals(e.getKey())) continue;
            order.remove(e.getKey());
            // Moves run in the original key order against the order so far, so the last move wins.
            // With a before b and b before a, keys a, b, c end as b, a, c.
            order.add(order.indexOf(before), e.getKey());
        }
        Map<String, Entry> out = new LinkedHashMap<>();
        for (String key : order) out.put(key, entries.get(key));
        return out;
    }

    private static Entry entry(JsonObject e, double rise, double fall, double smooth) {
        String play = e.has("play") && e.get("play").isJsonPrimitive() ? e.get("play").getAsString() : null;
        // Entry eases fall back to the group's, which fall back to the medium's.
        return new Entry(expr(e, "when", ONE), play, List.copyOf(strings(e, "pool")),
                flag(e, "silent", false), flag(e, "optional", false), num(e, "speed", 0.0), num(e, "max", 0.0),
                flag(e, "reverse", false), flag(e, "hold", false),
                flag(e, "steps", false), flag(e, "steps_moving", false), flag(e, "clip_steps", false),
                List.copyOf(strings(e, "limbs_off")),
                e.has("on_enter") && e.get("on_enter").isJsonPrimitive() ? e.get("on_enter").getAsString() : null,
                e.has("before") && e.get("before").isJsonPrimitive() ? e.get("before").getAsString() : null,
                num(e, "rise", rise), num(e, "fall", fall), num(e, "smooth", smooth));
    }

    private static double num(JsonObject json, String key, double fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsDouble() : fallback;
    }

    private static boolean flag(JsonObject json, String key, boolean fallback) {
        // Gson reads a non-boolean primitive as text, so 1 reads false.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsBoolean() : fallback;
    }

    private static java.util.List<String> strings(JsonObject json, String key) {
        java.util.List<String> out = new ArrayList<>();
        if (json.has(key) && json.get(key).isJsonArray()) {
            // An object or null element makes getAsString throw.
            for (var e : json.getAsJsonArray(key)) out.add(e.getAsString());
        }
        return out;
    }

    /**
     * Static fields initialise in textual order, so a static field above this that called parse()
     * would see ONE as null.
     */
    private static final Expression ONE = Expression.parse("1");

    private static final java.util.Set<String> MEDIUM_KEYS =
            java.util.Set.of("when", "rise", "fall", "smooth", "tempo", "beat");

    private static Expression expr(JsonObject json, String key, Expression fallback) {
        // An unreadable expression is still returned. problems() reports it through valid().
        if (json.has(key) && json.get(key).isJsonPrimitive()) return Expression.parse(json.get(key).getAsString());
        return fallback;
    }

    /** Problems in the spec: unreadable expressions, beats not above zero, silent entries naming clips, negative speeds. */
    public static List<String> problems(JsonObject json) {
        List<String> out = new ArrayList<>();
        if (json == null) return out;
        // Checks the parsed form, so anything parse() skips is never reported. A bad number that
        // makes parse() throw stops the check.
        for (Medium m : parse(json).mediums()) {
            if (!m.when().valid()) out.add(m.name() + ".when: " + m.when().error());
            if (!m.tempo().valid()) out.add(m.name() + ".tempo: " + m.tempo().error());
            for (var b : m.beat().entrySet()) {
                if (b.getValue() <= 0.0) out.add(m.name() + ".beat." + b.getKey() + ": a beat is degrees a second, above zero");
            }
            for (Group g : m.groups()) {
                if (!g.when().valid()) out.add(m.name() + "." + g.name() + ".when: " + g.when().error());
                for (var e : g.entries().entrySet()) {
                    Entry entry = e.getValue();
                    String at = m.name() + "." + g.name() + ".clips." + e.getKey();
                    if (!entry.when().valid()) out.add(at + ".when: " + entry.when().error());
                    if (entry.silent() && (entry.play() != null || !entry.pool().isEmpty())) {
                        out.add(at + ": silent, and names a clip");
                    }
                    if (entry.speed() < 0) out.add(at + ".speed: blocks a tick, not negative");
                }
            }
        }
        return out;
    }
}
