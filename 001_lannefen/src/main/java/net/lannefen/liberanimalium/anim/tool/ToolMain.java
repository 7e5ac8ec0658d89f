/*
 * Runs a line-based request loop over stdin and stdout in UTF-8. Each non-blank line is parsed as
 * a JSON object, and its "op" string picks a handler whose JSON answer is printed as one line. The
 * ops schema, binding, validate, merge and cones are handled here. Any op starting with "live."
 * goes to the one LiveRuns instance, which keeps its state across requests for the life of the
 * process. Every other op goes to EngineMain.answer, including the empty op used when the key is
 * missing.
 */
package net.lannefen.liberanimalium.anim.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.anim.core.binding.BindingCheck;
import net.lannefen.liberanimalium.anim.core.binding.BindingSchema;
import net.lannefen.liberanimalium.anim.core.engine.EngineMain;
import net.lannefen.liberanimalium.anim.core.joint.JointMeasure;
import net.lannefen.liberanimalium.anim.core.model.FaunaCompiler;
import net.lannefen.liberanimalium.anim.core.model.source.RigSource;
import net.lannefen.liberanimalium.anim.core.model.source.SourceJson;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.body.anim.binding.BindingSource;

/** The testing page's JVM side: the engine's ops through the shared answer, plus
    the tool's own ops (binding schema, resolve, check, merge, joint cones, live
    runs). One request on stdin at a time, one answer per line, quit or end of
    input to stop. */
public final class ToolMain {

    /** The live runs of this tool process. */
    private static final LiveRuns RUNS = new LiveRuns();

    private ToolMain() {}

    public static void main(final String[] args) throws IOException {
        // Autoflush is on, so each println reaches the page at once; without it an answer could
        // sit in the buffer while the page waits for it.
        final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        final BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // A blank line produces no answer at all, so the one-answer-per-line count holds only
            // for non-blank lines.
            if (line.isBlank()) continue;
            final JsonObject request;
            final String op;
            try {
                // Malformed JSON, non-object JSON and an op that is no string all get an error
                // line, and the loop goes on reading.
                request = JsonParser.parseString(line).getAsJsonObject();
                op = request.has("op") ? request.get("op").getAsString() : "";
            } catch (RuntimeException e) {
                out.println(EngineMain.error("not a request: " + e.getMessage()));
                continue;
            }
            // Quit ends the process without writing any answer line for itself.
            if (op.equals("quit")) return;
            out.println(answer(op, request));
        }
    }

    /** One op's answer, an exception turned into an error answer. */
    public static JsonObject answer(final String op, final JsonObject request) {
        try {
            // The first four cases are matched exactly; anything else is split by prefix below.
            return switch (op) {
                case "schema" -> schema();
                case "binding" -> binding(request, false);
                case "validate" -> binding(request, true);
                case "merge" -> merge(request);
                case "cones" -> cones(request);
                // The prefix includes the dot, so "live.start" goes to the live runs while a bare
                // "live" falls through to the engine.
                default -> op.startsWith("live.") ? RUNS.answer(op, request) : EngineMain.answer(op, request);
            };
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; the error text is the exception's simple class
            // name, a colon and its message, and the message may be null.
            return EngineMain.error(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** The binding schema the page edits and validates against, with the check
        passes and the container names. */
    private static JsonObject schema() {
        // The schema JSON is extended with ok, the check pass names and the container names before
        // it is returned.
        final JsonObject out = BindingSchema.toJson();
        out.addProperty("ok", true);
        final JsonArray passes = new JsonArray();
        BindingCheck.PASSES.forEach(passes::add);
        out.add("passes", passes);
        final JsonArray containers = new JsonArray();
        BindingSource.containers().forEach(containers::add);
        out.add("containers", containers);
        return out;
    }

    /** Per-bone joint limits for the requested chains, in degrees (read only). */
    private static JsonObject cones(final JsonObject request) {
        final RigSource rigSource = SourceJson.rig(request.getAsJsonObject("rig"));
        // The base lookup answers null for every name it is asked about.
        final FaunaCompiler.RigResult rig = FaunaCompiler.compileRig(rigSource, base -> null, 0L);
        // The model compile needs the compiled rig, so a failed rig compile stops here with the
        // report's JSON in the error text.
        if (!rig.report().ok()) {
            return EngineMain.error("the rig does not compile: " + rig.report().toJson());
        }
        final Rig compiled = rig.compiled().rig();
        final FaunaCompiler.ModelResult model = FaunaCompiler.compileModel(
                SourceJson.model(request.getAsJsonObject("model")), compiled, 0L, 0);
        if (!model.report().ok()) {
            return EngineMain.error("the model does not compile: " + model.report().toJson());
        }
        // Maps bone name to index; if two bones share a name, the later index wins.
        final Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < compiled.size(); i++) index.put(compiled.bone(i).name(), i);

        final JsonObject chains = request.getAsJsonObject("chains");
        final List<List<Integer>> lists = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (final Map.Entry<String, com.google.gson.JsonElement> e : chains.entrySet()) {
            final List<Integer> list = new ArrayList<>();
            for (final com.google.gson.JsonElement b : e.getValue().getAsJsonArray()) {
                final Integer i = index.get(b.getAsString());
                if (i != null) list.add(i);       // unknown chain bones are skipped
            }
            // A chain whose bones are all unknown, or that is empty, is dropped entirely. Names
            // and lists are added together, so the index c lines them up later.
            if (!list.isEmpty()) { lists.add(list); names.add(e.getKey()); }
        }
        final Map<Integer, JointMeasure.Joint> joints = JointMeasure.of(compiled, model.model(), lists);

        final JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        final JsonObject byChain = new JsonObject();
        for (int c = 0; c < lists.size(); c++) {
            final JsonArray row = new JsonArray();
            for (final int bone : lists.get(c)) {
                final JointMeasure.Joint j = joints.get(bone);
                final JsonObject o = new JsonObject();
                o.addProperty("bone", compiled.bone(bone).name());
                // A bone with no joint entry reports measured false and welded false. The angle
                // fields appear only for measured joints.
                final boolean measured = j != null && j.measured();
                o.addProperty("measured", measured);
                o.addProperty("welded", j != null && j.welded());
                if (measured) {
                    // Angles come in radians and go out in degrees; for example, 0.5 becomes about
                    // 28.65.
                    o.addProperty("side", Math.toDegrees(j.side()));
                    o.addProperty("sidePos", Math.toDegrees(j.sidePos()));
                    o.addProperty("sideNeg", Math.toDegrees(j.sideNeg()));
                    o.addProperty("up", Math.toDegrees(j.up()));
                    o.addProperty("down", Math.toDegrees(j.down()));
                }
                row.add(o);
            }
            byChain.add(names.get(c), row);
        }
        out.add("chains", byChain);
        return out;
    }

    /** The read-only merged view: the file with the templates it extends merged
        in, plus the problems found on the way. The stored file is never touched. */
    private static JsonObject merge(final JsonObject request) {
        final JsonObject file = request.getAsJsonObject("file");
        // Without templates, every lookup below finds nothing.
        final JsonObject templates = request.has("templates")
                ? request.getAsJsonObject("templates") : new JsonObject();
        final java.util.List<String> problems = new java.util.ArrayList<>();
        // The lookup returns a template only when the name maps to a JSON object; an entry of any
        // other type counts as absent.
        final com.google.gson.JsonObject merged = BindingSource.merged(file, name
                -> templates.has(name) && templates.get(name).isJsonObject() ? templates.getAsJsonObject(name) : null, problems);
        final com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        out.addProperty("ok", true);
        // A null merge result becomes an empty object, so the "merged" field is always present.
        out.add("merged", merged == null ? new com.google.gson.JsonObject() : merged);
        final com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        problems.forEach(list::add);
        out.add("problems", list);
        return out;
    }

    /** Resolve a binding file through its templates against a model's names;
        with check, the validation passes run over the resolved result too. */
    static JsonObject binding(final JsonObject request, final boolean check) {
        final JsonObject file = request.getAsJsonObject("file");
        final JsonObject templates = request.has("templates") ? request.getAsJsonObject("templates") : new JsonObject();
        // Geo is kept only when it is a JSON object; otherwise null is handed to Model.of.
        final JsonObject geo = request.has("geo") && request.get("geo").isJsonObject()
                ? request.getAsJsonObject("geo") : null;
        final java.util.List<String> problems = new java.util.ArrayList<>();
        // The model is handed to the resolve through a supplier.
        final BindingSource.Model model = BindingSource.Model.of(geo);
        final com.google.gson.JsonObject resolved = BindingSource.resolve(file, name
                -> templates.has(name) && templates.get(name).isJsonObject() ? templates.getAsJsonObject(name) : null,
                () -> model, problems);
        final com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        out.addProperty("ok", true);
        out.add("resolved", resolved == null ? new com.google.gson.JsonObject() : resolved);
        final com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        // Resolve problems are plain strings, so each is wrapped with an empty path and error true
        // to match the object shape of the check problems added below.
        for (final String p : problems) {
            final com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("path", "");
            o.addProperty("text", p);
            o.addProperty("error", true);
            list.add(o);
        }
        // The check runs only when resolve produced a result. A validate whose resolve returned
        // null answers with the resolve problems only.
        if (check && resolved != null) {
            // When there is no model, bones is passed to the check as null rather than as an empty
            // set.
            final java.util.Set<String> bones = model == null ? null : new java.util.HashSet<>(model.bones());
            final java.util.Set<String> clips = strings(request, "clips");
            // The swim preset names, read from the same templates the resolve saw.
            final java.util.Set<String> presets = templates.has("swim") && templates.get("swim").isJsonObject()
                    ? templates.getAsJsonObject("swim").keySet() : null;
            for (final BindingCheck.Problem p : BindingCheck.check(resolved,
                    new BindingCheck.Names(bones, clips, presets))) list.add(p.toJson());
        }
        out.add("problems", list);
        return out;
    }

    /**
     * Returns null when the key is missing or not an array, and a set, possibly empty, when it is
     * an array. Duplicates collapse into one entry. An element that is itself an object or array
     * throws, and answer turns that into an error line.
     */
    private static java.util.Set<String> strings(final JsonObject o, final String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return null;
        final java.util.Set<String> out = new java.util.HashSet<>();
        for (final com.google.gson.JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

}
