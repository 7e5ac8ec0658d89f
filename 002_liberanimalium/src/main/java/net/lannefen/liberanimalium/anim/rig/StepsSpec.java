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

import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;
import net.lannefen.liberanimalium.util.SpecReader;

/**
 * A model's `steps` section, parsed from its JSON form. The allowed shape is stated here, not
 * implied: {@code enabled}, {@code limbs}, {@code attitude}, {@code gait}, {@code body}.
 *
 * <p>Values are validated and defaults resolved <em>here</em>; unknown keys are reported rather
 * than ignored so a typo cannot silently become a default.
 *
 * <p>Each limb names the nodes it acts on ({@code root} → {@code mid} → {@code foot}) and may carry
 * {@code plant_high} / {@code plant_low} poses, a {@code zone} and a list of {@code anchors}.
 */
public final class StepsSpec {

    /** The inert spec, returned for an absent block. */
    public static final StepsSpec EMPTY =
            new StepsSpec(true, List.of(), null, GaitSpec.DEFAULT, SpringChannelSpec.EMPTY, List.of());

    /**
     * Keep this set in step with the key list quoted in the unknown-key message below.
     */
    private static final Set<String> KEYS = Set.of("enabled", "limbs", "attitude", "gait", "body");
    private static final Set<String> LIMB_KEYS = Set.of("root", "mid", "foot", "knee", "reach_up",
            "reach_down", "splay", "reach", "zone", "anchors", "plant_high", "plant_low");

    /** False means the whole block was present but switched off. */
    public final boolean enabled;
    public final List<LimbDef> limbs;

    /**
     * The attitude model, with <em>unresolved</em> queries; null when absent or not an object.
     */
    public final JsonObject attitude;

    public final GaitSpec gait;

    /** Validated body-channel spec. */
    public final SpringChannelSpec body;

    private final List<String> problems;

    public StepsSpec(boolean enabled, List<LimbDef> limbs, JsonObject attitude, GaitSpec gait,
                      SpringChannelSpec body, List<String> problems) {
        this.enabled = enabled;
        this.limbs = List.copyOf(limbs);
        this.attitude = attitude;
        this.gait = gait;
        this.body = body;
        this.problems = List.copyOf(problems);
    }

    public boolean isEmpty() {
        // Emptiness depends only on limbs, so a block with just a body or an attitude still counts
        // as empty, whatever `enabled` says.
        return limbs.isEmpty();
    }

    public List<String> problems() {
        return problems;
    }

    /** The declared limb called {@code name}, or null. */
    public LimbDef limb(String name) {
        // Returns the first match in declaration order.
        return limbs.stream().filter(l -> l.name().equals(name)).findFirst().orElse(null);
    }

    public static StepsSpec parse(JsonObject json, Predicate<String> queryKnown) {
        // A missing block yields the shared inert spec: enabled, no limbs, no problems.
        if (json == null) return EMPTY;
        List<String> problems = new ArrayList<>();
        for (String k : json.keySet()) {
            if (!KEYS.contains(k)) {
                problems.add("unknown key '" + k + "' (enabled, limbs, attitude, gait, body)");
            }
        }
        // Absent means on; an explicit `enabled: false` is the deliberate off.
        boolean enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();

        // Gait is parsed before the limbs because each limb's `zone` falls back to `gait.zone()`.
        GaitSpec gait = GaitSpec.parse(json.has("gait") && json.get("gait").isJsonObject()
                ? json.getAsJsonObject("gait") : null);

        List<LimbDef> limbs = new ArrayList<>();
        if (json.has("limbs") && json.get("limbs").isJsonObject()) {
            for (var e : json.getAsJsonObject("limbs").entrySet()) {
                // A non-object limb entry is reported and skipped, so the remaining limbs still
                // parse.
                if (!e.getValue().isJsonObject()) {
                    problems.add("limbs." + e.getKey() + " is not an object");
                    continue;
                }
                LimbDef limb = limb(e.getKey(), e.getValue().getAsJsonObject(), gait, problems);
                if (limb != null) limbs.add(limb);
            }
        }

        JsonObject attitude = json.has("attitude") && json.get("attitude").isJsonObject()
                ? json.getAsJsonObject("attitude") : null;

        // Any bone name is accepted here, but channel keys must resolve through `BoneAxis.byKey`,
        // and expressions may use the gait variables plus any query that `queryKnown` accepts.
        SpringChannelSpec body = SpringChannelSpec.parse(
                json.has("body") && json.get("body").isJsonObject()
                        ? json.getAsJsonObject("body") : null,
                new SpringChannelSpec.Names(
                        b -> true,
                        "any bone of the model",
                        d -> BoneAxis.byKey(d) != null,
                        "rx ry rz tx ty tz sx sy sz",
                        java.util.List.of(SpringChannelSpec.Vars.of("gait", GaitQueries.Var.values())),
                        queryKnown));
        // Body problems are merged into this spec's list with a prefix, so one report covers the
        // whole block.
        for (String line : body.report()) problems.add("body: " + line);

        return new StepsSpec(enabled, limbs, attitude, gait, body, problems);
    }

    /**
     * Unknown keys are reported but do not stop the limb from being built.
     */
    private static LimbDef limb(String name, JsonObject lj, GaitSpec gait, List<String> problems) {
        for (String k : lj.keySet()) {
            if (!LIMB_KEYS.contains(k)) problems.add("limbs." + name + ": unknown key '" + k + "'");
        }
        String root = SpecReader.string(lj, "root");
        String mid = SpecReader.string(lj, "mid");
        String foot = SpecReader.string(lj, "foot");
        // All three nodes are required; a limb missing any of them is dropped with a problem
        // rather than half-built.
        if (root == null || mid == null || foot == null) {
            problems.add("limbs." + name + " needs root, mid and foot (skipped)");
            return null;
        }
        List<String> anchors = new ArrayList<>();
        if (lj.has("anchors")) {
            for (JsonElement a : lj.getAsJsonArray("anchors")) anchors.add(a.getAsString());
        }
        // Defaults for omitted keys: knee null, reach_up 1.0, reach_down -1.5, splay off, reach
        // on, zone taken from the gait.
        return new LimbDef(name, root, mid, foot,
                SpecReader.string(lj, "knee"),
                SpecReader.numF(lj, "reach_up", LimbDef.DEFAULT_REACH_UP),
                SpecReader.numF(lj, "reach_down", LimbDef.DEFAULT_REACH_DOWN),
                SpecReader.flag(lj, "splay", false),
                SpecReader.flag(lj, "reach", true),
                SpecReader.numF(lj, "zone", (float) gait.zone()),
                List.copyOf(anchors),
                pose(lj, "plant_high"),
                pose(lj, "plant_low"));
    }

    /** Named-marker pose: key -> three floats; an absent key is an empty pose. */
    private static Map<String, float[]> pose(JsonObject limb, String key) {
        // Insertion order keeps markers in the order the JSON declares them.
        Map<String, float[]> pose = new LinkedHashMap<>();
        if (!limb.has(key)) return pose;
        for (var e : limb.getAsJsonObject(key).entrySet()) {
            JsonArray v = e.getValue().getAsJsonArray();
            // Only the first three elements are read; any further ones are ignored.
            pose.put(e.getKey(), new float[]{v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()});
        }
        return pose;
    }
}
