package net.lannefen.liberanimalium.body.anim.binding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** Resolves an {@code extends} include on a binding JSON file: finds the template, merges it under the file's own overrides, substitutes {@code $param} values, renames {@code play} clips, applies a swim preset, and derives the geometry-dependent fills (body tuning, parts, eye pupils, grip limbs) - then hands back one concrete, ordinary file.
 *
 * <p>It reads the geometry only as plain JSON (bone names, parents, pivots).</p>
 *
 * <p>Merge rule: arrays replace; {@code null} erases an inherited key; at the {@link #CONTAINERS listed paths} an override object merges into the inherited one by key, anywhere else it replaces it whole.</p> */
public final class BindingSource {

    private BindingSource() {}

    /** Where templates live: {@code animation_bindings/templates/<name>.json}. */
    public static final String TEMPLATES = "animation_bindings/templates/";

    /** The preset sheet: {@code animation_bindings/templates/swim.json}, one entry per {@code preset} name. */
    public static final String SWIM_PRESETS = "swim";

    /** The paths at which an override object merges into the inherited object by key; {@code "*"} matches any key. */
    private static final List<List<String>> CONTAINERS = List.of(
            List.of(),
            List.of("controllers"), List.of("controllers", "*"), List.of("controllers", "*", "states"),
            List.of("events"),
            List.of("bone_groups"),
            List.of("steps"), List.of("steps", "limbs"), List.of("rig"),
            List.of("rig", "chains"), List.of("rig", "chain"), List.of("params"), List.of("clips"));

    private static final Pattern PARAM = Pattern.compile("\\$([a-z_][a-z0-9_]*)");

    /** How deep a template chain may grow before it is read as a cycle ({@code a extends b extends a}) rather than a hierarchy. */
    private static final int MAX_DEPTH = 8;

    /** Resolves {@code file}'s parent chain and returns one complete, {@code extends}-free file, reporting unknown templates, template cycles, unknown params and unknown swim presets into {@code problems}. The same {@code file} comes back unchanged when it has no {@code extends}. */
    public static JsonObject resolve(JsonObject file, Function<String, JsonObject> templates,
                                     Supplier<Model> model, List<String> problems) {
        // Without extends nothing is copied, substituted, renamed or derived: the caller gets back
        // the very object it passed in.
        if (file == null || !file.has("extends")) {
            return file;
        }
        Set<String> removed = new HashSet<>();
        JsonObject merged = chain(file, templates, removed, problems, new LinkedHashSet<>());
        // params and clips are removed from the merged file before substitution, so they are never
        // substituted themselves and never appear in the output.
        JsonObject params = take(merged, "params");
        JsonObject clips = take(merged, "clips");
        if (merged.has("controllers") && merged.get("controllers").isJsonObject()) {
            removed.removeAll(merged.getAsJsonObject("controllers").keySet());
        }
        // a layer named after an erased controller is dropped from the stack too.
        if (merged.has("layers") && merged.get("layers").isJsonArray()) {
            JsonArray kept = new JsonArray();
            for (JsonElement layer : merged.getAsJsonArray("layers")) {
                String name = layer.isJsonObject() && layer.getAsJsonObject().has("name")
                        ? layer.getAsJsonObject().get("name").getAsString() : null;
                if (name == null || !removed.contains(name)) {
                    kept.add(layer);
                }
            }
            merged.add("layers", kept);
        }
        if (merged.has("controllers") && merged.get("controllers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> controller : merged.getAsJsonObject("controllers").entrySet()) {
                if (controller.getValue().isJsonObject()) {
                    dropDangling(controller.getValue().getAsJsonObject());
                }
            }
        }
        Set<String> missing = new LinkedHashSet<>();
        JsonObject out = substitute(merged, params, missing).getAsJsonObject();
        for (String name : missing) problems.add("no param named $" + name);
        // Renaming runs after substitution, so a play value produced by a $param is renamed too.
        rename(out, clips);
        // The preset is laid after substitution and renaming, so values coming from the swim sheet
        // are taken as written, with no $param or clip renaming.
        swimPreset(out, templates, problems);
        // The model is only fetched for files that extend a template; a null supplier, or a null
        // model, skips all derivation.
        Model m = model == null ? null : model.get();
        // Derivation runs last so it sees final, substituted values; it only fills what the file
        // leaves out.
        if (m != null) derive(out, m);
        return out;
    }

    private static JsonObject chain(JsonObject file, Function<String, JsonObject> templates, Set<String> removed, List<String> problems, Set<String> seen) {
        if (!file.has("extends")) return file.deepCopy();
        String name = file.get("extends").getAsString();
        JsonObject over = file.deepCopy();
        over.remove("extends");    // not merged down into every level.
        // a repeated name, or more names than a hierarchy can plausibly have, means a cycle.
        if (!seen.add(name) || seen.size() > MAX_DEPTH) {
            problems.add("template " + name + " extends itself");
            return over;
        }
        JsonObject template = templates.apply(name);
        if (template == null) {
            problems.add("no template " + name);
            return over;
        }
        // The template is resolved first and this level's keys laid on top, so the nearer file
        // always wins.
        JsonObject base = chain(template, templates, removed, problems, seen);
        return merge(base, over, new ArrayList<>(), removed);
    }

    /** Merges {@code over} onto {@code base}: at a {@link #container} path objects merge by key, elsewhere the override replaces the inherited value. {@code null} erases a base key; an erased controller's name is collected in {@code removed}. */
    private static JsonObject merge(JsonObject base, JsonObject over, List<String> path, Set<String> removed) {
        JsonObject out = new JsonObject();
        // Output keeps the base's key order, with keys only the override has appended after.
        for (Map.Entry<String, JsonElement> e : base.entrySet()) {
            String key = e.getKey();
            if (!over.has(key)) {
                out.add(key, e.getValue().deepCopy());
                continue;
            }
            JsonElement o = over.get(key);
            List<String> at = with(path, key);
            // null drops the key from the result; a null for a key the base lacks is dropped as
            // well.
            if (o.isJsonNull()) {
                // an erased controller also takes its layer with it.
                if (at.size() == 2 && at.get(0).equals("controllers")) removed.add(key);
            } else if (o.isJsonObject() && e.getValue().isJsonObject() && container(at)) {
                out.add(key, merge(e.getValue().getAsJsonObject(), o.getAsJsonObject(), at, removed));
            } else {
                out.add(key, o.deepCopy());
            }
        }
        for (Map.Entry<String, JsonElement> e : over.entrySet()) {
            if (!base.has(e.getKey()) && !e.getValue().isJsonNull()) {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return out;
    }

    private static boolean container(List<String> path) {
        // The labelled continue abandons the current pattern on the first mismatch. A "*" matches
        // exactly one segment, and lengths must be equal.
        next:
        for (List<String> c : CONTAINERS) {
            if (c.size() != path.size()) continue;
            for (int i = 0; i < c.size(); i++) {
                if (!c.get(i).equals("*") && !c.get(i).equals(path.get(i))) continue next;
            }
            return true;
        }
        return false;
    }

    private static List<String> with(List<String> path, String key) {
        List<String> out = new ArrayList<>(path);
        out.add(key);
        return out;
    }

    /** Lays {@code rig.swim.preset}'s named entry from {@code templates/swim.json} under the file's own values. */
    private static void swimPreset(JsonObject file, Function<String, JsonObject> templates, List<String> problems) {
        JsonObject rig = file.has("rig") && file.get("rig").isJsonObject() ? file.getAsJsonObject("rig") : null;
        if (rig == null || !rig.has("swim") || !rig.get("swim").isJsonObject()) return;
        JsonObject swim = rig.getAsJsonObject("swim");
        if (!swim.has("preset")) return;    // a hand-written block is left as it is.
        String name = swim.get("preset").getAsString();
        JsonObject sheet = templates.apply(SWIM_PRESETS);
        if (sheet == null || !sheet.has(name) || !sheet.get(name).isJsonObject()) {
            problems.add("no swim preset " + name);
            return;
        }
        JsonObject over = swim.deepCopy();
        over.remove("preset");
        JsonObject preset = sheet.getAsJsonObject(name);
        // Unlike merge, lay merges objects at every depth. roles is then redone, because a deep
        // merge would mix a fully written role with the preset's keys.
        JsonObject out = lay(preset, over);
        // roles are replaced per role, except a scale-only override, which keeps the preset's role.
        roles(out, preset, over);
        // Nested under.roles follows the same rule, but only when preset, override and result all
        // have an under object.
        if (out.has("under") && out.get("under").isJsonObject()
                && preset.has("under") && preset.get("under").isJsonObject()
                && over.has("under") && over.get("under").isJsonObject()) {
            roles(out.getAsJsonObject("under"), preset.getAsJsonObject("under"), over.getAsJsonObject("under"));
        }
        rig.add("swim", out);
    }

    /** A role the file overrides with {@code {"scale": ...}} alone is the preset's role with the file's scale; one it writes whole replaces the preset's role as written. */
    private static void roles(JsonObject out, JsonObject preset, JsonObject over) {
        if (!over.has("roles") || !over.get("roles").isJsonObject() || !out.has("roles")) return;
        JsonObject theirs = preset.has("roles") && preset.get("roles").isJsonObject()
                ? preset.getAsJsonObject("roles") : new JsonObject();
        JsonObject roles = out.getAsJsonObject("roles");
        for (Map.Entry<String, JsonElement> e : over.getAsJsonObject("roles").entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject mine = e.getValue().getAsJsonObject();
            // Example: {"scale": 2} on a preset role {"bone": "tail", "scale": 1} yields {"bone":
            // "tail", "scale": 2}; {"bone": "fin"} replaces the role and keeps no preset keys.
            boolean scaleOnly = mine.size() == 1 && mine.has("scale");
            if (scaleOnly && theirs.has(e.getKey()) && theirs.get(e.getKey()).isJsonObject()) {
                JsonObject scaled = theirs.getAsJsonObject(e.getKey()).deepCopy();
                scaled.add("scale", mine.get("scale"));
                roles.add(e.getKey(), scaled);
            } else {
                roles.add(e.getKey(), mine.deepCopy());
            }
        }
    }

    /** Layers {@code over} onto a copy of {@code base}: objects merge by key at any depth, {@code null} erases, anything else replaces. */
    static JsonObject lay(JsonObject base, JsonObject over) {
        JsonObject out = base.deepCopy();
        for (Map.Entry<String, JsonElement> e : over.entrySet()) {
            JsonElement o = e.getValue();
            // A null for a key the base lacks does nothing.
            if (o.isJsonNull()) out.remove(e.getKey());
            else if (o.isJsonObject() && out.has(e.getKey()) && out.get(e.getKey()).isJsonObject()) {
                out.add(e.getKey(), lay(out.getAsJsonObject(e.getKey()), o.getAsJsonObject()));
            } else out.add(e.getKey(), o.deepCopy());
        }
        return out;
    }

    private static JsonObject take(JsonObject json, String key) {
        // Absent or non-object values yield an empty object, so callers never see null.
        JsonElement e = json.remove(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Drops the {@code any} rows and state transitions that lead to a state the controller does not have. */
    private static void dropDangling(JsonObject controller) {
        JsonObject states = controller.has("states") && controller.get("states").isJsonObject()
                ? controller.getAsJsonObject("states") : new JsonObject();
        if (controller.has("any") && controller.get("any").isJsonArray()) {
            JsonArray kept = new JsonArray();
            for (JsonElement row : controller.getAsJsonArray("any")) {
                // Rows that are not objects or have no "to" are kept as they are.
                if (!row.isJsonObject() || !row.getAsJsonObject().has("to")
                        || states.has(row.getAsJsonObject().get("to").getAsString())) {
                    kept.add(row);
                }
            }
            controller.add("any", kept);
        }
        for (Map.Entry<String, JsonElement> s : states.entrySet()) {
            if (!s.getValue().isJsonObject()) continue;
            JsonObject state = s.getValue().getAsJsonObject();
            if (state.has("transitions") && state.get("transitions").isJsonObject()) {
                JsonObject kept = new JsonObject();
                for (Map.Entry<String, JsonElement> t : state.getAsJsonObject("transitions").entrySet()) {
                    // Transition keys are target state names; only those naming an existing state
                    // survive.
                    if (states.has(t.getKey())) kept.add(t.getKey(), t.getValue());
                }
                state.add("transitions", kept);
            }
        }
    }

    private static JsonElement substitute(JsonElement v, JsonObject params, Set<String> missing) {
        if (v.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                out.add(e.getKey(), substitute(e.getValue(), params, missing));
            }
            return out;
        }
        if (v.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : v.getAsJsonArray()) out.add(substitute(e, params, missing));
            return out;
        }
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            String text = v.getAsString();
            // Strings without $ come back as the same element, not a copy.
            if (text.indexOf('$') < 0) return v;
            Matcher whole = PARAM.matcher(text);
            // A string that is exactly one $name takes the param's JSON value and type. For
            // example "$speed" with speed 0.4 becomes the number 0.4, while "run_$speed" becomes
            // the string "run_0.4".
            if (whole.matches()) {
                JsonElement value = params.get(whole.group(1));
                if (value == null) {
                    missing.add(whole.group(1));
                    // An unknown param leaves the text as written; missing is a set, so each name
                    // is reported once.
                    return v;
                }
                return value.deepCopy();
            }
            Matcher m = PARAM.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                JsonElement value = params.get(m.group(1));
                if (value == null) missing.add(m.group(1));
                // quoteReplacement keeps a $ or \ in the value from being read as a group
                // reference.
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value.getAsString()));
            }
            m.appendTail(out);
            return new JsonPrimitive(out.toString());
        }
        return v;
    }

    private static void rename(JsonElement v, JsonObject clips) {
        if (clips.size() == 0) return;
        if (v.isJsonObject()) {
            JsonObject o = v.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement x = e.getValue();
                // Only play keys holding a primitive are renamed. The replacement may be any JSON
                // value and is not searched further.
                if (e.getKey().equals("play") && x.isJsonPrimitive() && clips.has(x.getAsString())) {
                    e.setValue(clips.get(x.getAsString()).deepCopy());
                } else {
                    rename(x, clips);
                }
            }
        } else if (v.isJsonArray()) {
            for (JsonElement e : v.getAsJsonArray()) rename(e, clips);
        }
    }

    /** Body tuning, parts, eye pupils and grip limbs from the entity's geometry - derivations of the model, read exactly as declared values are. */
    private static void derive(JsonObject file, Model model) {
        JsonObject steps = file.has("steps") && file.get("steps").isJsonObject() ? file.getAsJsonObject("steps") : null;
        if (steps != null && steps.has("body") && steps.get("body").isJsonObject()) {
            steps.add("body", BodyStyle.build(steps.getAsJsonObject("body"), file, model));
        }
        JsonObject rig = file.has("rig") && file.get("rig").isJsonObject() ? file.getAsJsonObject("rig") : null;
        if (rig == null) return;
        if (rig.has("parts") && rig.get("parts").isJsonArray()) {
            parts(rig.getAsJsonArray("parts"), model);
        }
        // Pupils are derived only when "eyes" is in rig.passes and the file lists none. The
        // derived list holds every bone whose name contains "pupil", sorted by name. An eyes
        // object is added even if the rig had none.
        if (passes(rig).contains("eyes")) {
            JsonObject eyes = rig.has("eyes") && rig.get("eyes").isJsonObject() ? rig.getAsJsonObject("eyes") : new JsonObject();
            if (!eyes.has("pupils")) {
                JsonArray pupils = new JsonArray();
                model.bones.stream().filter(n -> n.contains("pupil")).sorted().forEach(pupils::add);
                eyes.add("pupils", pupils);
            }
            rig.add("eyes", eyes);
        }
        // the grip_limbs bone group: the grippers' bones and every bone below them.
        JsonObject groups = file.has("bone_groups") && file.get("bone_groups").isJsonObject()
                ? file.getAsJsonObject("bone_groups") : null;
        // The group is built only when bone_groups already exists and does not declare grip_limbs
        // itself. A declared group always wins.
        if (groups != null && !groups.has("grip_limbs") && rig.has("grip") && rig.get("grip").isJsonObject()) {
            List<String> tops = new ArrayList<>();
            JsonObject grip = rig.getAsJsonObject("grip");
            if (grip.has("grippers") && grip.get("grippers").isJsonArray()) {
                for (JsonElement g : grip.getAsJsonArray("grippers")) {
                    if (!g.isJsonObject()) continue;
                    JsonObject gripper = g.getAsJsonObject();
                    if (gripper.has("limb")) for (JsonElement b : gripper.getAsJsonArray("limb")) tops.add(b.getAsString());
                    if (gripper.has("bone")) tops.add(gripper.get("bone").getAsString());
                }
            }
            JsonArray allow = new JsonArray();
            // Bones come out in the geometry's order: the gripper bones themselves plus any bone
            // below one of them.
            for (String bone : model.bones) {
                if (tops.contains(bone) || tops.stream().anyMatch(t -> model.below(bone, t))) allow.add(bone);
            }
            JsonObject group = new JsonObject();
            group.add("allow", allow);
            groups.add("grip_limbs", group);
        }
    }

    /** Fills the parts: {@code name} defaults to the bone's name; {@code toward} follows the listed chain, or for a {@code head} part the nearest listed ancestor; {@code rest} is the bone's pivot in blocks with z mirrored. */
    private static void parts(JsonArray parts, Model model) {
        // bones runs parallel to parts. A part that is not an object or has no bone gets "" so
        // that indices stay aligned.
        List<String> bones = new ArrayList<>();
        for (JsonElement p : parts) bones.add(p.isJsonObject() && p.getAsJsonObject().has("bone")
                ? p.getAsJsonObject().get("bone").getAsString() : "");
        for (int i = 0; i < parts.size(); i++) {
            if (!parts.get(i).isJsonObject()) continue;
            JsonObject part = parts.get(i).getAsJsonObject();
            String bone = bones.get(i);
            if (!part.has("name")) part.addProperty("name", bone);
            if (!part.has("toward")) {
                String toward = null;
                // A head part points at its nearest ancestor that is itself a listed part bone,
                // skipping unlisted bones, and gets no toward if there is none.
                if (part.has("head") && part.get("head").getAsBoolean()) {
                    String up = model.parent.get(bone);
                    while (up != null && !bones.contains(up)) up = model.parent.get(up);
                    toward = up;
                } else if (i + 1 < bones.size() && model.below(bones.get(i + 1), bone)) toward = bones.get(i + 1);
                if (toward != null) part.addProperty("toward", toward);
            } else if (part.get("toward").getAsString().isEmpty()) {
                part.remove("toward");    // an empty toward means none.
            }
            // Pivots are in sixteenths of a block. For example, pivot [8, 24, -4] gives rest [0.5,
            // 1.5, 0.25].
            double[] pivot = model.pivot.get(bone);
            if (!part.has("rest") && pivot != null) {
                JsonArray rest = new JsonArray();
                rest.add(pivot[0] / 16.0);
                rest.add(pivot[1] / 16.0);
                rest.add(-pivot[2] / 16.0);
                part.add("rest", rest);
            }
        }
    }

    private static List<String> passes(JsonObject rig) {
        List<String> out = new ArrayList<>();
        if (rig.has("passes") && rig.get("passes").isJsonArray()) for (JsonElement e : rig.getAsJsonArray("passes")) out.add(e.getAsString());
        return out;
    }

    /** The part of a geometry file the binding needs: bone names, parents, pivots, read as JSON. */
    public record Model(List<String> bones, Map<String, String> parent, Map<String, double[]> pivot) {

        public static @Nullable Model of(@Nullable JsonObject geo) {
            // Only the first geometry entry is read.
            if (geo == null || !geo.has("minecraft:geometry") || geo.getAsJsonArray("minecraft:geometry").isEmpty()) {
                return null;
            }
            JsonArray geometry = geo.getAsJsonArray("minecraft:geometry");
            if (!geometry.get(0).getAsJsonObject().has("bones")) return null;
            List<String> bones = new ArrayList<>();
            Map<String, String> parent = new HashMap<>();
            Map<String, double[]> pivot = new HashMap<>();
            for (JsonElement e : geometry.get(0).getAsJsonObject().getAsJsonArray("bones")) {
                JsonObject b = e.getAsJsonObject();
                String name = b.get("name").getAsString();
                bones.add(name);
                if (b.has("parent")) parent.put(name, b.get("parent").getAsString());
                if (b.has("pivot")) {
                    JsonArray p = b.getAsJsonArray("pivot");
                    pivot.put(name, new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()});
                }
            }
            // The copies make the model's collections unmodifiable.
            return new Model(List.copyOf(bones), Map.copyOf(parent), Map.copyOf(pivot));
        }

        /** Whether {@code bone} hangs below {@code top} in the hierarchy. */
        public boolean below(String bone, String top) {
            String up = parent.get(bone);
            // The guard stops after 256 steps, so a parent loop in the geometry ends as false
            // instead of spinning.
            for (int guard = 0; up != null && guard < 256; guard++, up = parent.get(up)) {
                if (up.equals(top)) return true;
            }
            return false;
        }
    }
}
