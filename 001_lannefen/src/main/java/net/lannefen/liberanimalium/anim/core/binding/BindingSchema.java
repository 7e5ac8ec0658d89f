/*
 * Holds the binding file's schema as a static table of entries, one per dotted key path, each
 * giving the path's kind, what it refers to, its unit, its bounds, its default, its allowed
 * choices, its group and a line of text. The static block fills the table once, through small
 * builder helpers that stamp each entry with the group most recently assigned. Lookups go first to
 * the exact path and then fall back to scoring wildcard patterns segment by segment. The whole
 * table can be served as one JSON object, together with the signal list and the easing names.
 */
package net.lannefen.liberanimalium.anim.core.binding;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.clip.Easing;

/**
 * The binding file as data: every key path, with what it is (scalar,
 * sub-map, list), what counts (ticks, blocks, degrees), what it may name
 * (a bone, a state, a clip), what it defaults to when absent, and a line
 * of prose.
 *
 * <p>When served, the table is joined with the curves from {@link Easing}
 * and the signals from {@link SignalTable}.
 *
 * <p>Paths are dotted with {@code []} for a list element and {@code *} for
 * a map whose keys are the file's own names: an exact segment beats a
 * wildcard, so the specific entry is found before the map's.
 */
public final class BindingSchema {

    /** What a path holds. */
    public enum Kind { OBJECT, MAP, LIST, NUMBER, INT, BOOL, STRING, ENUM, EXPR, ROW, VEC3, PAIR, CONDITION, RAW }

    /** What a string names. */
    public enum Ref {
        /**
         * In the served JSON each constant appears lowercased as the entry's "ref" value; NONE is
         * never written out.
         */
        NONE, BONE, CLIP, LAYER, STATE, SIGNAL, EASING, EVENT, SOUND,
        PARTICLE, BONE_GROUP, PASS, LIMB, PRESET, TEMPLATE, CHAIN
    }

    /** One row of the table. */
    public record Entry(String path, Kind kind, Ref ref, String unit,
                        Double min, Double max, String fallback,
                        List<String> choices, String group, String text) {

        /**
         * Builds the JSON row for one entry. Absent parts are left out rather than written as
         * nulls: a NONE ref, a null unit, min, max or fallback, and an empty choices list. The
         * kind is always written, and so is the text. The fallback is served under the key
         * "default". choices must be non-null; the builders always pass a list, possibly empty.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("path", path);
            // Lowercasing with Locale.ROOT keeps the served kind names the same whatever the
            // default locale of the JVM.
            o.addProperty("kind", kind.name().toLowerCase(Locale.ROOT));
            if (ref != Ref.NONE) o.addProperty("ref", ref.name().toLowerCase(Locale.ROOT));
            if (unit != null) o.addProperty("unit", unit);
            // min and max are boxed Doubles, so null means unbounded on that side. The bounds are
            // served as JSON numbers, while the fallback stays a string such as "8".
            if (min != null) o.addProperty("min", min);
            if (max != null) o.addProperty("max", max);
            if (fallback != null) o.addProperty("default", fallback);
            if (!choices.isEmpty()) {
                JsonArray a = new JsonArray();
                // Choices are copied in their stored order, so an ENUM's values are served in the
                // order they were declared.
                choices.forEach(a::add);
                o.add("choices", a);
            }
            if (group != null) o.addProperty("group", group);
            o.addProperty("text", text);
            return o;
        }
    }

    /**
     * Keyed by the full pattern path. A LinkedHashMap keeps insertion order, so iteration follows
     * the order of the static block, which is the document order that entries() and toJson()
     * expose. If a path were added twice, the later entry would replace the value but keep the
     * first position.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * The group stamped onto each entry as it is added. The static block reassigns it before each
     * section, so an entry's group is whatever value was current when its builder call ran.
     */
    private static String group;

    /**
     * Never instantiated; the table and every operation on it are static.
     */
    private BindingSchema() {}

    /** Every entry of the binding file, in document order. */
    public static List<Entry> entries() { return Collections.unmodifiableList(new ArrayList<>(ENTRIES.values())); }

    /** The entry a dotted path names, wildcards matching their own shape. */
    public static Entry find(String path) {
        // An exact key hit takes precedence over any wildcard pattern and costs only one map
        // lookup.
        Entry exact = ENTRIES.get(path);
        if (exact != null) return exact;
        // The -1 limit keeps trailing empty segments. For example, "params." splits into
        // ["params", ""]. The plain wildcard accepts the empty segment, so this resolves to
        // "params.*" with a score of 3.
        return find(List.of(path.split("\\.", -1)));
    }

    /**
     * The entry a path names, matched segment for segment against the keys
     * with {@code *} (a map's own names) and {@code *[]} (a map entry
     * holding a list) wildcards. An exact segment outweighs a wildcard, so
     * the most specific pattern wins without the document order deciding it.
     */
    public static Entry find(List<String> path) {
        // This is repeated here so that callers passing a segment list directly also get the exact
        // match first.
        Entry exact = ENTRIES.get(String.join(".", path));
        if (exact != null) return exact;
        // Every pattern in the table is split afresh on each call, so a wildcard lookup takes time
        // linear in the number of entries.
        String[] segs = path.toArray(new String[0]);
        Entry best = null;
        int bestScore = -1;
        for (var e : ENTRIES.values()) {
            String[] pat = e.path.split("\\.", -1);
            // A wildcard stands for exactly one segment, so only patterns of the same depth can
            // match.
            if (pat.length != segs.length) continue;
            int score = 0;
            boolean ok = true;
            // The loop stops at the first segment that neither equals nor wildcard-matches. An
            // exact segment earns 2 and a wildcard segment earns 1. Since all compared patterns
            // have the same length n, the score is n plus the count of exact segments, so more
            // exact segments always wins. For example, "rig.drive.ground.rise" scores 7 against
            // "rig.drive.*.rise" but only 6 against "rig.drive.*.*".
            for (int i = 0; i < pat.length && ok; i++) {
                if (pat[i].equals(segs[i])) score += 2;
                else if (wild(pat[i], segs[i])) score++;
                else ok = false;
            }
            // The comparison is strict, so when two patterns score the same, the one earlier in
            // document order is kept.
            if (ok && score > bestScore) { best = e; bestScore = score; }
        }
        // Null when no pattern of the right depth matches every segment, for instance an empty
        // path or a key the table does not list.
        return best;
    }

    /**
     * Only a whole segment of "*" or "*[]" is a wildcard. Any other pattern segment, including
     * "layers[]", must match exactly.
     */
    private static boolean wild(String pattern, String seg) {
        // The plain map wildcard refuses list-element segments. So "rig.chains.tail[]" cannot
        // match "rig.chains.*", which describes the list itself; it matches only "rig.chains.*[]",
        // with a score of 5.
        if (pattern.equals("*")) return !seg.endsWith("[]");
        // The list-entry wildcard accepts any segment ending in "[]", including a bare "[]".
        if (pattern.equals("*[]")) return seg.endsWith("[]");
        return false;
    }

    /**
     * The table served whole: the entries, the signals and the easing names.
     */
    public static JsonObject toJson() {
        // The output has three members: "entries" holds every row in document order, "tables"
        // holds an object whose "signals" array comes from SignalTable, and "easings" holds the
        // curve names from Easing.
        JsonObject out = new JsonObject();
        JsonArray entries = new JsonArray();
        for (Entry e : ENTRIES.values()) entries.add(e.toJson());
        out.add("entries", entries);
        // The variable is named kinds, but it holds the "tables" object, and that object carries
        // only the signals array.
        JsonObject kinds = new JsonObject();
        JsonArray signals = new JsonArray();
        for (var s : SignalTable.signals()) signals.add(s.toJson());
        kinds.add("signals", signals);
        out.add("tables", kinds);
        JsonArray easings = new JsonArray();
        // Each easing name is added as a plain JSON string, in the order Easing.names() yields
        // them.
        Easing.names().forEach(easings::add);
        out.add("easings", easings);
        return out;
    }

    // --- building ---

    private static void key(String path, Kind kind, String text) {
        // For a key that only needs a kind and its text: no reference, no unit, no bounds, no
        // default and no choices.
        add(path, kind, Ref.NONE, null, null, null, null, List.of(), text);
    }

    private static void ref(String path, Kind kind, Ref ref, String text) {
        // For a string or list that names something, such as a bone, a clip or a layer. It has no
        // unit, bounds or default.
        add(path, kind, ref, null, null, null, null, List.of(), text);
    }

    private static void num(String path, String unit, Double min, Double max, String fallback, String text) {
        // min and max may be null for an open side. The fallback is the default written as text,
        // such as "8", or null when there is none.
        add(path, Kind.NUMBER, Ref.NONE, unit, min, max, fallback, List.of(), text);
    }

    private static void row(String path, String unit, Double min, Double max, String fallback, String text) {
        // Same fields as num, but the kind is ROW, which the entries use for values given along a
        // chain or list, as their texts say ("base to tip").
        add(path, Kind.ROW, Ref.NONE, unit, min, max, fallback, List.of(), text);
    }

    private static void bool(String path, String fallback, String text) {
        // The default is stored as the text "true" or "false", not as a boolean.
        add(path, Kind.BOOL, Ref.NONE, null, null, null, fallback, List.of(), text);
    }

    private static void choice(String path, String fallback, List<String> choices, String text) {
        // Declares an ENUM with its allowed values and a default, which may be null.
        add(path, Kind.ENUM, Ref.NONE, null, null, null, fallback, choices, text);
    }

    private static void add(String path, Kind kind, Ref ref, String unit,
                            Double min, Double max, String fallback,
                            List<String> choices, String text) {
        // Reads the group field at the moment of the call, so sections are grouped by call order,
        // not by path. List.copyOf stores an unmodifiable copy, and it throws if the list or any
        // choice is null.
        ENTRIES.put(path, new Entry(path, kind, ref, unit, min, max, fallback,
                List.copyOf(choices), group, text));
    }

    /**
     * Boxed bounds shared by the builder calls below. They are declared above the static block so
     * that they are already set when it runs.
     */
    private static final Double ZERO = 0.0;
    private static final Double ONE = 1.0;

    static {
        // Each section starts by setting group. Every entry added after that point carries this
        // group until the next assignment, so moving a builder call across a group line changes
        // that entry's group.
        group = "file";
        ref("extends", Kind.STRING, Ref.TEMPLATE, "The template this file is written over");

        key("params", Kind.MAP, "Named numbers the file's expressions read as $name");
        // The "*" segment matches any parameter name the file defines, so "params.speed" resolves
        // here with a score of 3.
        num("params.*", null, null, null, null, "A named number");

        key("clips", Kind.MAP, "Clip names this body plays under another name: binding name to file clip");
        // Each key under clips is a name of the binding's own choosing. Its value is checked as a
        // clip reference.
        ref("clips.*", Kind.STRING, Ref.CLIP, "The file clip played for this name");

        key("wall_hit", Kind.OBJECT, "The push off a wall after a hit");
        num("wall_hit.push_off_ticks", "ticks", ZERO, 100.0, "8",
                "How long the body pushes off a wall it hit");

        group = "layers";
        key("layers", Kind.LIST, "The clip layers, bottom first");
        // "layers[]" stands for any element of the list. A lookup must pass that literal segment,
        // because "[]" segments are matched only exactly or by "*[]".
        key("layers[]", Kind.OBJECT, "One clip layer");
        ref("layers[].name", Kind.STRING, Ref.LAYER, "The layer's name; its controller has the same name");
        // The fallback "override" is one of the listed choices.
        choice("layers[].mode", "override", List.of("override", "additive", "weighted"),
                "Override replaces the keyed bones, additive adds its clip, weighted blends by the state's weight");
        num("layers[].transition", "ticks", ZERO, 200.0, "0", "Blend time when the layer changes clip");
        ref("layers[].easing", Kind.STRING, Ref.EASING, "The blend's curve");
        ref("layers[].mask", Kind.STRING, Ref.BONE_GROUP, "The bone group the layer may move");

        group = "controllers";
        key("controllers", Kind.MAP, "One state machine per layer, by the layer's name");
        key("controllers.*", Kind.OBJECT, "A layer's state machine");
        ref("controllers.*.initial", Kind.STRING, Ref.STATE, "The state the machine starts in");
        // A CONDITION entry only marks the value's kind; how it is read is not described here.
        key("controllers.*.active_when", Kind.CONDITION, "The machine runs only while this holds");
        key("controllers.*.any", Kind.LIST, "Transitions from any state, the first that holds wins");
        key("controllers.*.any[]", Kind.OBJECT, "One transition");
        ref("controllers.*.any[].to", Kind.STRING, Ref.STATE, "The state it goes to");
        key("controllers.*.any[].when", Kind.CONDITION, "When it goes");
        // Paths under "any[]" mix a map wildcard and a list element: "controllers.base.any[].to"
        // scores 2+1+2+2 = 7 against this section's "to" entry.
        bool("controllers.*.any[].edge", "false", "Goes only on the tick the condition starts to hold");
        key("controllers.*.states", Kind.MAP, "The machine's states");
        key("controllers.*.states.*", Kind.OBJECT, "One state");
        // This lookup needs two wildcards. "controllers.base.states.idle.play" scores 2+1+2+1+2 =
        // 8 here, and no other five-segment pattern matches it.
        ref("controllers.*.states.*.play", Kind.STRING, Ref.CLIP, "The clip the state plays");
        ref("controllers.*.states.*.clip", Kind.STRING, Ref.CLIP, "The clip the state plays, by its full name");
        choice("controllers.*.states.*.behavior", "LOOP", List.of("LOOP", "PLAY_ONCE", "HOLD_ON_LAST_FRAME"),
                "How the clip plays");
        key("controllers.*.states.*.suppress", Kind.LIST, "Layers kept quiet while this state holds");
        ref("controllers.*.states.*.suppress[]", Kind.STRING, Ref.LAYER, "A layer kept quiet");
        ref("controllers.*.states.*.speed_from", Kind.STRING, Ref.LAYER,
                "Plays at the rate of this layer");
        ref("controllers.*.states.*.sync_to", Kind.STRING, Ref.LAYER,
                "Starts again with this layer's clip");
        // Added directly because an EXPR with bounds and a default has no builder of its own. The
        // bounds 0 and 1 and the default "1.0" describe the expression's value.
        add("controllers.*.states.*.anim_weight", Kind.EXPR, Ref.NONE, null, ZERO, ONE, "1.0",
                List.of(), "A weighted layer's target weight");
        num("controllers.*.states.*.weight_in", "per tick", ZERO, ONE, null,
                "Share of the gap to the weight closed a tick");
        num("controllers.*.states.*.weight_out_ticks", "ticks", ZERO, 200.0, null,
                "Ticks the weight takes to fade out");
        bool("controllers.*.states.*.weight_on_wake", "false",
                "The weight starts at its target after a change of transport");
        // Only the unit "x" is set and there are no bounds, which leaves room for the negative
        // rates the text allows.
        add("controllers.*.states.*.anim_speed", Kind.EXPR, Ref.NONE, "x", null, null, "1.0",
                List.of(), "The clip's playback rate; negative plays it backward");
        key("controllers.*.states.*.transitions", Kind.MAP, "Transitions from this state, by target state");
        // The key under transitions is a target state's name, and the value is the condition
        // itself, not an object.
        key("controllers.*.states.*.transitions.*", Kind.CONDITION, "When it goes to that state");
        key("controllers.*.states.*.dwell", Kind.OBJECT, "How long the state holds before its transitions are read");
        num("controllers.*.states.*.dwell.min", "ticks", ZERO, null, null, "Shortest hold");
        num("controllers.*.states.*.dwell.max", "ticks", ZERO, null, null, "Longest hold");
        bool("controllers.*.states.*.exit_on_clip_end", "false", "Leaves when its clip ends");
        num("controllers.*.states.*.cooldown", "ticks", ZERO, null, null,
                "Ticks before the state may come again");
        bool("controllers.*.states.*.optional", "false", "A missing clip is not a problem");
        key("controllers.*.states.*.pool", Kind.LIST, "Clips picked at random when the state starts");
        key("controllers.*.states.*.pool[]", Kind.OBJECT, "One pool entry");
        ref("controllers.*.states.*.pool[].play", Kind.STRING, Ref.CLIP, "The entry's clip");
        ref("controllers.*.states.*.pool[].clip", Kind.STRING, Ref.CLIP, "The entry's clip, by its full name");
        key("controllers.*.states.*.pool[].when", Kind.CONDITION, "The entry may be picked only while this holds");
        // The fallback "1" gives an unweighted pool entry a share of one.
        num("controllers.*.states.*.pool[].weight", null, ZERO, null, "1", "The entry's share of the pick");
        num("controllers.*.states.*.pool[].cooldown", "ticks", ZERO, null, null,
                "Ticks before the entry may come again");
        bool("controllers.*.states.*.pool[].optional", "false", "A missing clip is not a problem");
        key("controllers.*.states.*.on_enter", Kind.OBJECT, "An event fired when the state starts");
        ref("controllers.*.states.*.on_enter.event", Kind.STRING, Ref.EVENT, "The event's key");
        key("controllers.*.states.*.on_exit", Kind.OBJECT, "An event fired when the state ends");
        ref("controllers.*.states.*.on_exit.event", Kind.STRING, Ref.EVENT, "The event's key");
        bool("controllers.*.states.*.steps", "false", "The standing feet may take paced steps");
        bool("controllers.*.states.*.steps_moving", "false", "The steps run while the body moves");
        key("controllers.*.states.*.limbs_off", Kind.LIST, "Limbs the reach leaves to the clip");
        // The value is checked as a LIMB reference. The text ties it to the names under
        // steps.limbs.
        ref("controllers.*.states.*.limbs_off[]", Kind.STRING, Ref.LIMB, "A limb by its steps.limbs name");

        group = "events";
        key("events", Kind.MAP, "What a body does on an event: a sound, particles, a clip");
        key("events.*", Kind.OBJECT, "One event's row");
        ref("events.*.sound", Kind.STRING, Ref.SOUND, "The sound: a voice of the species or a sound id");
        ref("events.*.particle", Kind.STRING, Ref.PARTICLE, "The particle id");
        // INT with bounds 0 to 200 and default "1". It is added directly because no integer
        // builder exists.
        add("events.*.particle_count", Kind.INT, Ref.NONE, null, ZERO, 200.0, "1", List.of(),
                "How many particles");
        num("events.*.particle_spread", "blocks", ZERO, 10.0, null, "How far the particles spread");
        num("events.*.particle_rise", "blocks/tick", null, null, null, "How fast the particles rise");
        num("events.*.cooldown", "ticks", ZERO, null, null, "Ticks before the event fires again");
        num("events.*.wash", "ticks", ZERO, null, null, "Ticks the wash of the event lasts");
        bool("events.*.optional", "false", "A missing sound or clip is not a problem");
        ref("events.*.layer", Kind.STRING, Ref.LAYER, "The layer the event's clip plays on");
        ref("events.*.play", Kind.STRING, Ref.CLIP, "The event's clip");
        ref("events.*.clip", Kind.STRING, Ref.CLIP, "The event's clip, by its full name");
        ref("events.*.bone", Kind.STRING, Ref.BONE, "The bone the particles come from");
        key("events.*.bones", Kind.LIST, "Bones the particles come from");
        ref("events.*.bones[]", Kind.STRING, Ref.BONE, "A bone the particles come from");
        num("events.*.linger", "ticks", ZERO, null, null, "Ticks the particles keep coming");
        num("events.*.repeat_every", "ticks", ZERO, null, null,
                "Ticks between particles while it lingers");

        group = "bone groups";
        key("bone_groups", Kind.MAP, "Named bone sets a layer mask names");
        key("bone_groups.*", Kind.OBJECT, "One bone group");
        // The text gives "*" inside a bone pattern a meaning that is separate from the path
        // wildcard used by find.
        key("bone_groups.*.allow", Kind.LIST, "Bone name patterns in the group (* matches any text)");
        key("bone_groups.*.allow[]", Kind.STRING, "A bone name pattern");
        key("bone_groups.*.exclude", Kind.LIST, "Bone name patterns left out of the group");
        key("bone_groups.*.exclude[]", Kind.STRING, "A bone name pattern");

        group = "steps";
        key("steps", Kind.OBJECT, "The Limb layer: legs, attitude, body motion, gait");
        // "steps.enabled" is found by exact lookup, so the wildcard entries below never shadow it.
        bool("steps.enabled", "true", "The Limb layer runs");
        key("steps.limbs", Kind.MAP, "The legs that reach and step, by name");
        key("steps.limbs.*", Kind.OBJECT, "One leg");
        ref("steps.limbs.*.root", Kind.STRING, Ref.BONE, "The hip or shoulder bone");
        ref("steps.limbs.*.mid", Kind.STRING, Ref.BONE, "The knee or elbow bone");
        ref("steps.limbs.*.knee", Kind.STRING, Ref.BONE, "The third bone of a Z-leg (metatarsals)");
        ref("steps.limbs.*.foot", Kind.STRING, Ref.BONE, "The foot bone");
        num("steps.limbs.*.reach_up", "px", null, null, null,
                "How far the foot may rise to the ground");
        num("steps.limbs.*.reach_down", "px", null, null, null,
                "How far the foot may drop to the ground");
        num("steps.limbs.*.zone", null, ZERO, null, null,
                "The foot's step zone; its leash and its lead are shares of it (default the gait's zone)");
        bool("steps.limbs.*.reach", "true", "The foot reaches for the ground");
        bool("steps.limbs.*.splay", "false", "The leg splays out to reach");
        key("steps.limbs.*.anchors", Kind.LIST, "Bones that hold the foot's place");
        ref("steps.limbs.*.anchors[]", Kind.STRING, Ref.BONE, "An anchor bone");
        // RAW entries carry only a kind and text. Their inner structure is not described by
        // further paths.
        key("steps.limbs.*.plant_high", Kind.RAW, "Bone turns when the planted foot is high, by bone");
        key("steps.limbs.*.plant_low", Kind.RAW, "Bone turns when the planted foot is low, by bone");
        key("steps.attitude", Kind.OBJECT, "The body on its feet: pitch, roll and lean from the ground");
        bool("steps.attitude.enabled", "true", "The attitude runs");
        key("steps.attitude.probes", Kind.OBJECT, "Where the ground is probed, in blocks from the body's centre");
        num("steps.attitude.probes.forward", "blocks", ZERO, 10.0, null, "Probe ahead");
        num("steps.attitude.probes.back", "blocks", ZERO, 10.0, null, "Probe behind");
        num("steps.attitude.probes.side", "blocks", ZERO, 10.0, null, "Probe to each side");
        num("steps.attitude.band", "deg", ZERO, 90.0, null, "Ground slopes under this are ignored");
        num("steps.attitude.pitch", null, ZERO, ONE, null,
                "Share of the ground's pitch the body takes");
        bool("steps.attitude.roll", "true", "The body rolls with the ground");
        bool("steps.attitude.translation", "true", "The body moves up and down with the ground");
        num("steps.attitude.lean", null, ZERO, ONE, null,
                "Share of the ground's slope the body leans by");
        key("steps.body", Kind.OBJECT, "The body's motion over the gait");
        key("steps.body.style", Kind.OBJECT, "The gait style the springs are made from");
        // PAIR entries hold two values. The bounds and unit, when given, apply to both, as with
        // damping's 0 to 1.
        add("steps.body.style.chest", Kind.PAIR, Ref.NONE, "deg", null, null, null, List.of(),
                "Chest yaw and roll");
        add("steps.body.style.hips", Kind.PAIR, Ref.NONE, "deg", null, null, null, List.of(),
                "Hips yaw and roll");
        num("steps.body.style.frequency", "Hz", ZERO, 20.0, null, "The springs' frequency");
        add("steps.body.style.damping", Kind.PAIR, Ref.NONE, null, ZERO, ONE, null, List.of(),
                "Chest and hips damping");
        num("steps.body.style.bob", "px", ZERO, null, null, "Up and down with the steps");
        num("steps.body.style.nod", "deg", ZERO, null, null, "Pitch with the steps");
        num("steps.body.style.neck_hold", null, ZERO, ONE, null,
                "How much the neck holds the head still");
        num("steps.body.style.neck_centre", null, ZERO, ONE, null,
                "Where along the neck the hold turns");
        num("steps.body.style.slither", null, ZERO, null, null,
                "The neck's S-curve with the steps");
        add("steps.body.style.slither_lag", Kind.PAIR, Ref.NONE, "Hz", null, null, null, List.of(),
                "The neck's lag frequency and damping");
        num("steps.body.style.tail_whip", null, ZERO, null, null, "The tail's whip with the steps");
        num("steps.body.style.tail_lag", "Hz", ZERO, null, null, "The tail's lag frequency");
        num("steps.body.style.side", "px", null, null, null, "Sideways shift with the lean");
        key("steps.body.springs", Kind.MAP, "Hand-made springs over the style's");
        key("steps.body.springs.*", Kind.OBJECT, "One spring");
        key("steps.body.springs.*.target", Kind.EXPR, "What the spring follows");
        // ROW with frequency in Hz, having a lower bound only. The damping row below is held to 0
        // to 1.
        row("steps.body.springs.*.frequency", "Hz", ZERO, null, null, "The spring's frequency");
        row("steps.body.springs.*.damping", null, ZERO, ONE, null, "The spring's damping");
        num("steps.body.springs.*.limit", null, ZERO, null, null, "The spring's limit");
        key("steps.body.channels", Kind.MAP, "Bone channels written by spring expressions: bone.rx and the like");
        key("steps.body.channels.*", Kind.EXPR, "The channel's expression");
        key("steps.turn", Kind.MAP, "The legs' answer to a turn on the spot, by leg bone");
        // The value's four fields are given only in the text, because the entry is RAW.
        key("steps.turn.*", Kind.RAW, "[side, frequency, damping, limit]");
        key("steps.gait", Kind.OBJECT, "The step planner");
        num("steps.gait.reverse_from", "deg", ZERO, 180.0, null,
                "A steered body walks backward past this angle off its facing");
        num("steps.gait.turn_ticks", "ticks", ZERO, null, null,
                "Standing, the home's travel over this many ticks is one step");
        num("steps.gait.step_ticks", "ticks", ZERO, null, null, "The most ticks a paced step takes");
        num("steps.gait.step_speed", "blocks/tick", ZERO, null, null,
                "A paced step's speed along the ground");
        num("steps.gait.stride_ticks", "ticks", ZERO, null, null,
                "The body's travel over this many ticks is one stride");
        num("steps.gait.stride_share", null, ZERO, ONE, null,
                "The longest leading half stride, as a share of the limb's horizontal reach");
        num("steps.gait.stride_floor", null, ZERO, ONE, null,
                "The stride at a creep, as a share");
        num("steps.gait.lift_share", null, ZERO, ONE, null,
                "A paced step's lift at mid-arc, as a share of the limb's length");
        num("steps.gait.lead_share", null, ZERO, null, null,
                "The most a paced step lands ahead of its home, in step zones");
        num("steps.gait.lead_ticks", "ticks", ZERO, null, null,
                "A paced step lands ahead by the home's velocity over this many ticks");
        num("steps.gait.leash_share", null, ZERO, null, null,
                "A standing foot's leash, in step zones");
        num("steps.gait.pace_share", "x", ZERO, null, null,
                "A paced step's pace is at least this many times the home's speed");
        num("steps.gait.release_ticks", "ticks", ZERO, null, null,
                "Ticks over which a released pin bleeds into the clip's placement");
        num("steps.gait.trigger_ticks", "ticks", ZERO, null, null,
                "The trigger radius grows by the body's travel over this many ticks");
        num("steps.gait.landing_rate", null, ZERO, ONE, null,
                "How fast a landing foot settles");
        num("steps.gait.zone", null, ZERO, null, null,
                "The step zone of a limb that writes none");

        group = "rig";
        key("rig", Kind.OBJECT, "The procedural rig");
        key("rig.passes", Kind.LIST, "The passes, in order");
        // Each element names a pass, in the order the passes run.
        ref("rig.passes[]", Kind.STRING, Ref.PASS, "A pass");
        key("rig.prefixes", Kind.LIST, "One prefix per head: chains name their bones without it");
        key("rig.prefixes[]", Kind.STRING, "A head's prefix");
        key("rig.tracked", Kind.MAP, "Points the game reads, by name: the mouth");
        // Keys under tracked are free names. "rig.tracked.mouth" matches this pattern with a score
        // of 5.
        ref("rig.tracked.*", Kind.STRING, Ref.BONE,
                "The bone of that point, or muzzle: the breath's muzzle anchor");
        key("rig.chains", Kind.MAP, "The bone chains, by name: neck, head, tail, spine, wings, root");
        key("rig.chains.*", Kind.LIST, "The chain's bones, base first");
        // This pattern needs the "*[]" wildcard. A path such as "rig.chains.neck[]" reaches it
        // through the list-entry branch of wild.
        ref("rig.chains.*[]", Kind.STRING, Ref.BONE, "A bone of the chain");
        key("rig.parts", Kind.LIST, "The hitbox parts");
        key("rig.parts[]", Kind.OBJECT, "One part");
        ref("rig.parts[].bone", Kind.STRING, Ref.BONE, "The bone the part follows");
        key("rig.parts[].name", Kind.STRING, "The part's name");
        num("rig.parts[].width", "blocks", ZERO, 10.0, null, "The part's width");
        num("rig.parts[].height", "blocks", ZERO, 10.0, null, "The part's height");
        num("rig.parts[].stretch", null, ZERO, 4.0, "1", "How far the part stretches along its bone");
        num("rig.parts[].damage", "x", ZERO, 10.0, "1", "Damage taken through the part");
        bool("rig.parts[].head", "false", "The part is the head");
        bool("rig.parts[].walkable", "false", "A rider may stand on the part");
        key("rig.parts[].resist", Kind.MAP, "Damage taken through the part, by damage type tag");
        // This is a map wildcard under a list element. "rig.parts[].resist.fire" scores 2+2+2+1 =
        // 7 here.
        num("rig.parts[].resist.*", "x", ZERO, 10.0, null, "Damage taken from that tag");
        ref("rig.parts[].toward", Kind.STRING, Ref.BONE, "The bone the part points to");
        // Per its text, this is filled from the model at load and is not written by hand.
        key("rig.parts[].rest", Kind.RAW, "Made from the model at load: the part's place at rest");
        key("rig.carry", Kind.OBJECT, "Where a carried item sits");
        ref("rig.carry.bone", Kind.STRING, Ref.BONE, "The bone that carries");
        // VEC3 offsets and rotations carry only a unit and have no bounds.
        add("rig.carry.offset", Kind.VEC3, Ref.NONE, "px", null, null, null, List.of(),
                "The item's place on the bone");
        add("rig.carry.rotation", Kind.VEC3, Ref.NONE, "deg", null, null, null, List.of(),
                "The item's turn");
        num("rig.carry.scale", "x", ZERO, 10.0, "1", "The item's scale");
        key("rig.grip", Kind.OBJECT, "The grip: what the body takes in its grippers");
        key("rig.grip.grippers", Kind.LIST, "The grippers");
        key("rig.grip.grippers[]", Kind.OBJECT, "One gripper");
        key("rig.grip.grippers[].limb", Kind.LIST, "The gripper's bones, root first");
        ref("rig.grip.grippers[].limb[]", Kind.STRING, Ref.BONE, "A bone of the gripper");
        ref("rig.grip.grippers[].bone", Kind.STRING, Ref.BONE, "A one-bone gripper");
        add("rig.grip.grippers[].at", Kind.VEC3, Ref.NONE, "blocks", null, null, null, List.of(),
                "The gripper's point on the body");
        num("rig.grip.grippers[].reach", "blocks", ZERO, 10.0, null, "How far the gripper reaches");
        add("rig.grip.hold", Kind.VEC3, Ref.NONE, "blocks", null, null, null, List.of(),
                "Where the held body hangs");
        key("rig.grip.limits", Kind.OBJECT, "How far the held body swings");
        num("rig.grip.limits.forward", "deg", ZERO, 180.0, null, "Forward");
        num("rig.grip.limits.back", "deg", ZERO, 180.0, null, "Back");
        num("rig.grip.limits.side", "deg", ZERO, 180.0, null, "Sideways");
        num("rig.grip.band", "blocks", ZERO, null, null, "The grip's band");
        key("rig.grip.media", Kind.LIST, "Where the body may grip");
        // An ENUM added directly with no default, because each element is one of three media and
        // none is preferred.
        add("rig.grip.media[]", Kind.ENUM, Ref.NONE, null, null, null, null, List.of("ground", "air", "water"), "A medium");
        key("rig.swim", Kind.OBJECT, "The swim: a preset and this body's changes to it");
        ref("rig.swim.preset", Kind.STRING, Ref.PRESET, "The swim preset");
        key("rig.swim.float", Kind.LIST, "Points that float");
        key("rig.swim.float[]", Kind.OBJECT, "One float point");
        ref("rig.swim.float[].bone", Kind.STRING, Ref.BONE, "The bone that turns to float");
        ref("rig.swim.float[].point", Kind.STRING, Ref.BONE, "The bone whose place floats");
        num("rig.swim.float[].depth", "px", null, null, null, "The point's depth under the surface");
        bool("rig.swim.float[].move", "false", "The bone moves, not only turns");
        num("rig.swim.float[].max", "deg", ZERO, 180.0, null, "The largest turn");
        choice("rig.swim.float[].axis", "x", List.of("x", "y", "z"), "The axis it turns about");
        // A choice with a null default: when wing is absent, no side is implied.
        choice("rig.swim.float[].wing", null, List.of("left", "right"), "The wing it belongs to");
        key("rig.swim.rate", Kind.RAW, "The wave's rate");
        key("rig.swim.amplitude", Kind.RAW, "The wave's amplitude");
        key("rig.swim.roles", Kind.RAW, "The waves by body role");
        key("rig.swim.role_roots", Kind.RAW, "The bones each role starts from");
        key("rig.swim.legs", Kind.RAW, "The legs' paddle, tuck and splay");
        key("rig.swim.wings", Kind.RAW, "The wings' open, turn and fold");
        key("rig.swim.bone_scale", Kind.RAW, "Wave scale by bone");
        key("rig.swim.still", Kind.RAW, "Bones the wave leaves still");
        key("rig.swim.under", Kind.RAW, "The wave under water");
        num("rig.swim.scale", "x", ZERO, null, "1", "The whole wave's scale");
        key("rig.axial", Kind.MAP, "The axial stage: one section per chain, and its own blocks");
        // The specific sections look, head, drives and spine are listed as exact paths below, so
        // lookups of those paths hit them directly. An unlisted key under them can still fall
        // through to this chain pattern; for example, "rig.axial.look.stiffness" resolves to the
        // stiffness row with a score of 7.
        key("rig.axial.*", Kind.OBJECT, "One chain's physics and limits");
        row("rig.axial.*.stiffness", null, ZERO, ONE, null,
                "The share of the gap to the target closed a tick");
        row("rig.axial.*.damping", null, ZERO, ONE, null, "The speed lost a tick");
        row("rig.axial.*.bend", "deg", ZERO, 180.0, null,
                "The lag cap: how far a joint lags its target");
        row("rig.axial.*.cone", "deg", ZERO, 180.0, null,
                "The hard cone around the posed direction (2 x bend if absent)");
        row("rig.axial.*.radius", "blocks", ZERO, 4.0, null, "Contact size, base to tip");
        num("rig.axial.*.tip", "blocks", ZERO, 10.0, null, "Length past the last bone");
        row("rig.axial.*.friction", null, ZERO, ONE, null, "Speed lost along the ground in contact");
        num("rig.axial.*.asleep_stiffness", "x", ZERO, null, null, "Stiffness factor while asleep");
        // The text names the pair's two fields, hold and speed; both are bounded below by zero.
        add("rig.axial.*.flow", Kind.PAIR, Ref.NONE, null, ZERO, null, null, List.of(),
                "In flight, the stiffness airspeed adds: [hold, speed]");
        bool("rig.axial.*.head_led", "false", "The head leads the neck");
        num("rig.axial.*.buoyancy", "x", ZERO, null, null, "Lift in water");
        add("rig.axial.*.water_drag", Kind.PAIR, Ref.NONE, null, ZERO, null, null, List.of(),
                "Water drag: [along, across]");
        row("rig.axial.*.water_follow", null, ZERO, ONE, null,
                "How far each joint follows the water");
        num("rig.axial.*.world_reach", "x", ZERO, null, null,
                "Opt-in: a block pushing sideways opens the cone this much");
        row("rig.axial.*.twist_stiffness", null, ZERO, ONE, null,
                "Opt-in: roll lag along the chain");
        row("rig.axial.*.twist", "deg", ZERO, 180.0, null, "Opt-in: the roll limit");
        key("rig.axial.*.drive", Kind.OBJECT, "Opt-in: turn drive gains per medium");
        num("rig.axial.*.drive.ground", "x", ZERO, null, null, "On the ground");
        num("rig.axial.*.drive.air", "x", ZERO, null, null, "In the air");
        num("rig.axial.*.drive.water", "x", ZERO, null, null, "In water");
        add("rig.axial.*.air", Kind.PAIR, Ref.NONE, null, ZERO, null, null, List.of(),
                "Opt-in: airflow drag in flight: [along, across]");
        key("rig.axial.*.lift", Kind.OBJECT, "A head-led neck's lift over a block ahead");
        // The lift defaults are stored as decimal text, such as "0.75", and served unparsed.
        num("rig.axial.*.lift.share", null, ZERO, ONE, "0.75", "Share of the lift");
        num("rig.axial.*.lift.max", "deg", ZERO, 180.0, "90", "The largest lift");
        num("rig.axial.*.lift.lead_ticks", "ticks", ZERO, null, "8", "Ticks ahead it looks");
        num("rig.axial.*.lift.clear", "blocks", ZERO, null, "0.1", "Clearance over the block");
        num("rig.axial.*.lift.rise", null, ZERO, ONE, "0.75", "Rise rate");
        num("rig.axial.*.lift.fall", null, ZERO, ONE, "0.3", "Fall rate");
        num("rig.axial.*.lift.ease", "ticks", ZERO, null, "5", "Ease");
        key("rig.axial.*.groups", Kind.LIST, "Turn drive groups (in rig.axial.drives)");
        key("rig.axial.*.groups[]", Kind.OBJECT, "One drive group");
        bool("rig.axial.*.groups[].lead", "false", "The group leads a turn; else it lags");
        key("rig.axial.*.groups[].bones", Kind.LIST, "The group's bones");
        ref("rig.axial.*.groups[].bones[]", Kind.STRING, Ref.BONE, "A bone");
        add("rig.axial.*.groups[].strength", Kind.PAIR, Ref.NONE, null, ZERO, null, null, List.of(),
                "Drive strength, base to tip");
        add("rig.axial.*.groups[].decay", Kind.PAIR, Ref.NONE, null, ZERO, ONE, null, List.of(),
                "Drive decay, base to tip");
        add("rig.axial.*.groups[].max_bend", Kind.PAIR, Ref.NONE, "deg", ZERO, null, null, List.of(),
                "Largest drive bend, base to tip");
        key("rig.axial.*.groups[].rows", Kind.MAP, "Per bone: [strength, decay, max_bend]");
        // Per-bone rows keyed by bone name, each with the three values the text names, in that
        // order.
        add("rig.axial.*.groups[].rows.*", Kind.VEC3, Ref.NONE, null, null, null, null, List.of(),
                "[strength, decay, max_bend]");
        key("rig.axial.look", Kind.OBJECT, "How the gaze is shared over the neck and head");
        row("rig.axial.look.distribution", null, ZERO, ONE, null,
                "Each neck joint's share of the gaze");
        num("rig.axial.look.head_reach", "x", ZERO, null, "1", "The head's reach");
        key("rig.axial.head", Kind.OBJECT, "The head's counter-roll and spring");
        key("rig.axial.head.counter_roll", Kind.OBJECT, "Counter-roll per medium");
        // The counter-roll defaults differ per medium: "1" on the ground and "0" in the air and in
        // water.
        num("rig.axial.head.counter_roll.ground", null, ZERO, ONE, "1", "On the ground");
        num("rig.axial.head.counter_roll.air", null, ZERO, ONE, "0", "In the air");
        num("rig.axial.head.counter_roll.water", null, ZERO, ONE, "0", "In water");
        num("rig.axial.head.bounce", null, ZERO, null, null, "The head's spring; absent is none");
        num("rig.axial.head.reach", "deg", ZERO, 180.0, "25",
                "How far off the target the head may be");
        key("rig.axial.drives", Kind.OBJECT, "The turn drives");
        key("rig.axial.spine", Kind.OBJECT,
                "The trunk as a branch, when it writes stiffness, bend or cone");
        key("rig.wings", Kind.OBJECT, "The wings, in a binding without a drive");
        ref("rig.wings.dive_layer", Kind.STRING, Ref.LAYER,
                "The layer whose weight is the dive");
        key("rig.drive", Kind.OBJECT, "The drive: the movement clips by medium, blended on continuous weights, the base the layers play over");
        // The key under drive is a medium's name. Its direct children below, such as "when" and
        // "rise", score higher than the two-wildcard list pattern further down.
        key("rig.drive.*", Kind.OBJECT, "One medium: ground, air, water");
        key("rig.drive.*.when", Kind.EXPR, "The medium's gate, 0 to 1: its transport");
        num("rig.drive.*.rise", "ticks", ZERO, null, "5", "Ticks a weight takes to rise from 0 to 1");
        num("rig.drive.*.fall", "ticks", ZERO, null, "8", "Ticks a weight takes to fall from 1 to 0");
        // This default of "0" means no extra lag unless the file sets one.
        num("rig.drive.*.smooth", "ticks", ZERO, null, "0", "A lag on every weight under its rise and fall: a signal that steps once a tick does not step the pose");
        key("rig.drive.*.tempo", Kind.EXPR, "A factor on the beat rate");
        key("rig.drive.*.beat", Kind.MAP, "The beating clips: each one's rate, degrees a second, on the shared beat");
        // "rig.drive.ground.beat.walk" ties at 8 between this pattern and
        // "rig.drive.*.*.when"-style patterns only when the last segment matches theirs. For
        // example, "rig.drive.ground.beat.when" scores 8 both here and on the list's "when"
        // pattern, and this earlier entry wins the tie.
        num("rig.drive.*.beat.*", "deg/s", ZERO, null, null, "The clip's beat rate");
        // This catches any other key under a medium as one list. "rig.drive.ground.walk" scores 6
        // here, but "rig.drive.ground.rise" scores 7 on the medium's own rise entry.
        key("rig.drive.*.*", Kind.OBJECT, "One list, laid over the lists before it by its share");
        key("rig.drive.*.*.when", Kind.EXPR, "The list's gate over its clips, 0 to 1; a silent entry keeps its own rule");
        num("rig.drive.*.*.rise", "ticks", ZERO, null, null, "The list's rise, over the medium's");
        num("rig.drive.*.*.fall", "ticks", ZERO, null, null, "The list's fall, over the medium's");
        num("rig.drive.*.*.smooth", "ticks", ZERO, null, null, "The list's lag, over the medium's");
        key("rig.drive.*.*.clips", Kind.MAP, "The list's clips, in cascade order: each takes its share of what is left");
        key("rig.drive.*.*.clips.*", Kind.OBJECT, "One clip's rule");
        // This is the deepest shape in the table. "rig.drive.ground.walk.clips.trot.when" scores
        // 2+2+1+1+2+1+2 = 11 here.
        key("rig.drive.*.*.clips.*.when", Kind.EXPR, "The clip's target share, 0 to 1");
        ref("rig.drive.*.*.clips.*.play", Kind.STRING, Ref.CLIP, "The clip played, when it is not the key");
        key("rig.drive.*.*.clips.*.pool", Kind.LIST, "Clips one is drawn from each time the entry wakes");
        ref("rig.drive.*.*.clips.*.pool[]", Kind.STRING, Ref.CLIP, "A clip of the pool");
        bool("rig.drive.*.*.clips.*.silent", "false", "Plays no clip: the entry only holds a share and speaks for the legs");
        bool("rig.drive.*.*.clips.*.optional", "false", "The clip may be absent from the body's art");
        // No default is stored. The text reads a set speed as making the clip walk over the
        // ground.
        num("rig.drive.*.*.clips.*.speed", "blocks/tick", ZERO, null, null, "The clip walks: one playback at this speed over the ground");
        num("rig.drive.*.*.clips.*.max", "x", ZERO, null, null, "The most of its own rate a walking clip plays at");
        bool("rig.drive.*.*.clips.*.reverse", "false", "Played backward");
        bool("rig.drive.*.*.clips.*.hold", "false", "Holds its last frame once played through");
        bool("rig.drive.*.*.clips.*.steps", "false", "The standing feet may take paced steps while this entry holds");
        bool("rig.drive.*.*.clips.*.steps_moving", "false", "The steps run while the body moves");
        bool("rig.drive.*.*.clips.*.clip_steps", "false", "A foot this clip puts down is a world point until the clip lifts it");
        key("rig.drive.*.*.clips.*.limbs_off", Kind.LIST, "Limbs the clip has while this entry holds");
        // Unlike limbs_off under controller states, these names are plain strings with no LIMB
        // reference.
        key("rig.drive.*.*.clips.*.limbs_off[]", Kind.STRING, "A limb");
        // A plain STRING, not an EVENT reference like the one on_enter.event carries under
        // controller states.
        key("rig.drive.*.*.clips.*.on_enter", Kind.STRING, "The event fired when the entry wakes");
        key("rig.drive.*.*.clips.*.before", Kind.STRING, "The entry this one goes before in the cascade");
        num("rig.drive.*.*.clips.*.rise", "ticks", ZERO, null, null, "This clip's rise, over the list's");
        num("rig.drive.*.*.clips.*.fall", "ticks", ZERO, null, null, "This clip's fall, over the list's");
        num("rig.drive.*.*.clips.*.smooth", "ticks", ZERO, null, null, "This clip's lag, over the list's");
        key("rig.size", Kind.OBJECT, "Growth");
        // Bounded from 0 to 10, with a default of "1", which means unscaled.
        num("rig.size.multiplier", "x", ZERO, 10.0, "1", "The body's scale");
        key("rig.eyes", Kind.OBJECT, "The eyes");
        key("rig.eyes.pupils", Kind.LIST, "The pupil bones");
        ref("rig.eyes.pupils[]", Kind.STRING, Ref.BONE, "A pupil bone");
        num("rig.eyes.range", "deg", ZERO, 180.0, "30", "How far the eyes look");
        num("rig.eyes.travel", "px", ZERO, null, "1", "How far a pupil moves");
        // Both the narrow and wide pairs are scale factors bounded only below, at zero.
        add("rig.eyes.narrow", Kind.PAIR, Ref.NONE, "x", ZERO, null, null, List.of(),
                "Pupil scale narrowed: [width, length]");
        add("rig.eyes.wide", Kind.PAIR, Ref.NONE, "x", ZERO, null, null, List.of(),
                "Pupil scale wide: [width, length]");
        key("rig.vfx", Kind.OBJECT, "Ambient effects");
        // Each effect defaults to "true", so a file turns off only the ones it names.
        bool("rig.vfx.cold_breath", "true", "Breath puffs in the cold");
        bool("rig.vfx.flight_wake", "true", "A wake in flight");
        bool("rig.vfx.wing_trails", "true", "Wing tip trails");
        bool("rig.vfx.sleep_bubbles", "true", "Bubbles while asleep");
        bool("rig.vfx.swim_bubbles", "true", "Bubbles while swimming");
        bool("rig.vfx.run_dust", "true", "Dust while running");
        // The last section. Because the static block ends here, group keeps the value "rig" after
        // initialization.
        key("rig.bones", Kind.OBJECT, "Bones the library's readers need");
        key("rig.bones.head", Kind.LIST, "The head bones");
        ref("rig.bones.head[]", Kind.STRING, Ref.BONE, "A head bone");
        key("rig.bones.nose", Kind.LIST, "The nose bones");
        ref("rig.bones.nose[]", Kind.STRING, Ref.BONE, "A nose bone");
    }

}
