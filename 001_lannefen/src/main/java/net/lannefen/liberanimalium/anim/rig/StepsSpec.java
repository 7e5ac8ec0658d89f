/*
 * Parses a rig's steps JSON into an immutable value of procedural limbs, the raw attitude object,
 * gait settings, body spring channels and leg turn order. Unknown keys, non-object limbs, limbs
 * lacking root, mid or foot, and spring channel errors are recorded as messages in a problems list
 * rather than stopping the parse. parse reads gait before the limbs because each limb's default
 * zone comes from the gait. Callers read the public final fields and look limbs up by name, while
 * EMPTY stands in for an absent block.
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
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.core.limb.GaitQueries;
import net.lannefen.liberanimalium.anim.core.limb.GaitSpec;
import net.lannefen.liberanimalium.anim.core.limb.LegTurn;
import net.lannefen.liberanimalium.anim.core.limb.LimbDef;
import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.util.SpecReader;

/**
 * A rig's parsed {@code steps} block. It is pure data: procedural limbs, the raw attitude object,
 * the gait settings, the body spring channels and the leg turn order. Invalid sub-fields are
 * reported in {@link #problems}.
 */
public final class StepsSpec {

    /**
     * Enabled but with no limbs, a null attitude and the default gait, so an absent block reports
     * isEmpty() as true.
     */
    public static final StepsSpec EMPTY =
            new StepsSpec(true, List.of(), null, GaitSpec.DEFAULT, SpringChannelSpec.EMPTY, List.of(), List.of());

    /**
     * Any other top-level key only adds a problem and is otherwise ignored; keep the key list in
     * the message at 272 in step with this set.
     */
    private static final Set<String> KEYS =
            Set.of("enabled", "limbs", "attitude", "gait", "body", "turn");
    /**
     * An unknown limb key is reported, but the limb is still built from the keys it does have.
     */
    private static final Set<String> LIMB_KEYS = Set.of(
            "root", "mid", "foot", "knee", "reach_up", "reach_down", "splay", "reach", "zone", "anchors", "plant_high", "plant_low");

    /** Whether steps are enabled; true when the key is absent. */
    public final boolean enabled;
    /**
     * Held in the JSON object's entry order, with skipped limbs left out.
     */
    public final List<LimbDef> limbs;

    /** Raw {@code attitude} object, or null when absent. */
    public final JsonObject attitude;
    public final GaitSpec gait;
    /** The body spring channels, addressed at the model's bones. */
    public final SpringChannelSpec body;
    public final List<LegTurn.Leg> turn;
    private final List<String> problems;

    public StepsSpec(boolean enabled, List<LimbDef> limbs, JsonObject attitude,
                     GaitSpec gait, SpringChannelSpec body, List<LegTurn.Leg> turn, List<String> problems) {
        this.enabled = enabled;
        // List.copyOf makes the lists unmodifiable, and it throws NullPointerException on a null
        // list or a null element.
        this.limbs = List.copyOf(limbs);
        this.attitude = attitude;
        this.gait = gait;
        this.body = body;
        this.turn = List.copyOf(turn);
        this.problems = List.copyOf(problems);
    }

    /**
     * Only limbs count here, so a block with gait, body channels or turn data but no limbs is
     * empty, and so is one with enabled set to false.
     */
    public boolean isEmpty() { return limbs.isEmpty(); }

    /**
     * Problems found parsing this steps block (unknown keys/limb fields, bad spring channels,
     * malformed limbs). Empty = valid.
     */
    public List<String> problems() { return problems; }

    /** The named limb, or null if absent. */
    public LimbDef limb(String name) {
        // Linear scan in entry order, returning the first limb whose name matches.
        for (LimbDef limb : limbs) {
            if (limb.name().equals(name)) return limb;
        }
        return null;
    }

    /**
     * Parses a raw {@code steps} block. {@code queryKnown} validates spring channel expressions
     * (see {@link SpringChannelSpec#parse}).
     */
    public static StepsSpec parse(JsonObject json, Predicate<String> queryKnown) {
        if (json == null) return EMPTY;
        List<String> problems = new ArrayList<>();
        for (String k : json.keySet()) {
            if (!KEYS.contains(k)) problems.add("unknown key '" + k + "' (enabled, limbs, attitude, gait, body, turn)");
        }

        // Absent means enabled; a present value is read with getAsBoolean.
        boolean enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();
        // Parsed first because limb() uses gait.zone() as each limb's fallback zone; a missing or
        // non-object gait passes null to GaitSpec.parse.
        GaitSpec gait = GaitSpec.parse(json.has("gait") && json.get("gait").isJsonObject()
                ? json.getAsJsonObject("gait") : null);

        List<LimbDef> limbs = new ArrayList<>();
        if (json.has("limbs") && json.get("limbs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("limbs").entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    problems.add("limbs." + e.getKey() + " is not an object");
                    continue;
                }
                // A null here means the limb lacked a required bone, and the reason has already
                // been added to problems.
                LimbDef limb = limb(e.getKey(), e.getValue().getAsJsonObject(), gait, problems);
                if (limb != null) limbs.add(limb);
            }
        }

        JsonObject attitude = json.has("attitude") && json.get("attitude").isJsonObject()
                ? json.getAsJsonObject("attitude") : null;

        // typed spring channels, addressed at the bone tree
        SpringChannelSpec body = SpringChannelSpec.parse(
                json.has("body") && json.get("body").isJsonObject() ? json.getAsJsonObject("body") : null,
                new SpringChannelSpec.Names(
                        bone -> true,
                        "any bone of the model",
                        axis -> BoneAxis.byKey(axis) != null,
                        "rx ry rz tx ty tz sx sy sz",
                        List.of(SpringChannelSpec.Vars.of("gait", GaitQueries.Var.values())),
                        queryKnown));
        // Spring channel reports get a "body: " prefix so they read apart from the key and limb
        // messages.
        for (String line : body.report()) problems.add("body: " + line);

        // ordered leg turning, leg names verbatim
        List<LegTurn.Leg> turn = LegTurn.parse(
                json.has("turn") && json.get("turn").isJsonObject() ? json.getAsJsonObject("turn") : null);

        return new StepsSpec(enabled, limbs, attitude, gait, body, turn, problems);
    }

    /**
     * For example, a limb "fl" with root and mid but no foot adds "limbs.fl needs root, mid and
     * foot (skipped)" and returns null.
     */
    private static LimbDef limb(String name, JsonObject limbObj, GaitSpec gait, List<String> problems) {
        for (String k : limbObj.keySet()) {
            if (!LIMB_KEYS.contains(k)) problems.add("limbs." + name + ": unknown key '" + k + "'");
        }
        String root = SpecReader.string(limbObj, "root");
        String mid = SpecReader.string(limbObj, "mid");
        String foot = SpecReader.string(limbObj, "foot");
        if (root == null || mid == null || foot == null) {
            problems.add("limbs." + name + " needs root, mid and foot (skipped)");
            return null;
        }
        List<String> anchors = new ArrayList<>();
        // Each anchors element is read with getAsString, so the value must be an array of strings.
        if (limbObj.has("anchors")) {
            for (JsonElement anchor : limbObj.getAsJsonArray("anchors")) anchors.add(anchor.getAsString());
        }
        // Defaults: reach_up and reach_down come from LimbDef constants, splay is false, reach is
        // true, zone falls back to the gait zone cast to float, and knee may be null.
        return new LimbDef(name, root, mid, foot,
                SpecReader.string(limbObj, "knee"),
                SpecReader.numF(limbObj, "reach_up", LimbDef.DEFAULT_REACH_UP),
                SpecReader.numF(limbObj, "reach_down", LimbDef.DEFAULT_REACH_DOWN),
                SpecReader.flag(limbObj, "splay", false),
                SpecReader.flag(limbObj, "reach", true),
                SpecReader.numF(limbObj, "zone", (float) gait.zone()),
                List.copyOf(anchors),
                pose(limbObj, "plant_high"),
                pose(limbObj, "plant_low"));
    }

    /**
     * Maps each bone name to a three-float array taken from the first three elements of its array;
     * extra elements are ignored, and a missing key yields an empty map.
     */
    private static Map<String, float[]> pose(JsonObject limb, String key) {
        Map<String, float[]> pose = new LinkedHashMap<>();
        if (!limb.has(key)) return pose;
        for (Map.Entry<String, JsonElement> e : limb.getAsJsonObject(key).entrySet()) {
            JsonArray v = e.getValue().getAsJsonArray();
            pose.put(e.getKey(), new float[]{v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()});
        }
        return pose;
    }
}
