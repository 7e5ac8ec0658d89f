/*
 * Keeps live bodies open between requests, keyed by generated ids. answer() sends "live.open" to
 * open(), which compiles the rig, builds a LiveBody, applies the binding and stores the body.
 * Every other operation looks up a body by its id and forwards to it. compile() is shared by open
 * and by live.clips, and it returns either an error message or the rig, the clips and the problems
 * found.
 */
package net.lannefen.liberanimalium.anim.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.engine.EngineMain;
import net.lannefen.liberanimalium.anim.core.model.FaunaCompiler;
import net.lannefen.liberanimalium.anim.core.model.source.RigSource;
import net.lannefen.liberanimalium.anim.core.model.source.SourceJson;
import net.lannefen.liberanimalium.anim.core.rig.Rig;

/**
 * The "live" requests: bodies held open across requests so the tool can step
 * them and watch motion react to signals.
 */
final class LiveRuns {

    /**
     * Ids come from next as "body1", "body2", and so on; a closed id is not issued again.
     */
    private final Map<String, LiveBody> bodies = new HashMap<>();
    private int next = 1;

    /** Answer a "live.*" request. */
    JsonObject answer(String op, JsonObject request) {
        // The only operation that needs no existing body.
        if (op.equals("live.open")) return open(request);

        // A missing id becomes "", which never matches a stored id, so the request fails with "no
        // live body".
        String id = request.has("id") ? request.get("id").getAsString() : "";
        LiveBody body = bodies.get(id);
        if (body == null) return EngineMain.error("no live body " + id);

        switch (op) {
            case "live.close":
                bodies.remove(id);
                return ok();
            case "live.clips": {
                // Only the clips are swapped; the body keeps the rig it was opened with.
                Compiled c = compile(request.getAsJsonObject("rig"));
                if (c.error != null) return EngineMain.error(c.error);
                body.clips(c.clips);
                JsonObject out = ok();
                out.add("problems", c.problems);
                return out;
            }
            case "live.binding": {
                // The tool's whole binding answer is returned to the caller, including its
                // problems.
                JsonObject resolved = ToolMain.binding(request, true);
                body.binding(resolved.getAsJsonObject("resolved"));
                return resolved;
            }
            case "live.signals":
                body.signals(request.getAsJsonObject("values"));
                return ok();
            case "live.world":
                body.world(request);
                return ok();
            case "live.play":
                body.interrupt(request.get("layer").getAsString(), request.get("clip").getAsString());
                return ok();
            case "live.step":
                // The given signals replace the current ones before stepping, and ticks defaults
                // to one.
                if (request.has("signals")) body.signals(request.getAsJsonObject("signals"));
                return body.step(request.has("ticks") ? request.get("ticks").getAsDouble() : 1.0);
            default:
                return EngineMain.error("no such request: " + op);
        }
    }

    // ================================================================= open

    private JsonObject open(JsonObject request) {
        Compiled c = compile(request.getAsJsonObject("rig"));
        if (c.error != null) return EngineMain.error(c.error);

        // An explicit prefix wins; otherwise the prefix is derived from the compiled clip names.
        String prefix = request.has("prefix")
                ? request.get("prefix").getAsString() : prefixOf(c.clips);
        LiveBody body = new LiveBody(c.rig, c.clips, prefix);
        JsonObject binding = ToolMain.binding(request, true);
        body.binding(binding.getAsJsonObject("resolved"));

        String id = "body" + next++;
        bodies.put(id, body);

        JsonObject out = ok();
        out.addProperty("id", id);
        out.addProperty("prefix", prefix);
        out.add("problems", binding.getAsJsonArray("problems"));
        out.add("clipProblems", c.problems);
        return out;
    }

    /**
     * Either error is set and the other fields are null, or error is null and the rest are filled.
     */
    private record Compiled(Rig rig, ClipReader.ClipFile clips, JsonArray problems, String error) {}

    private static Compiled compile(JsonObject source) {
        RigSource rig = SourceJson.rig(source);
        // Compiled with a base resolver that finds nothing.
        FaunaCompiler.RigResult result = FaunaCompiler.compileRig(rig, base -> null, 0L);
        if (!result.report().ok())
            return new Compiled(null, null, null, "the rig does not compile: " + result.report().toJson());

        List<String> problems = new ArrayList<>();
        ClipReader.ClipFile clips = ClipReader.build(result.compiled().clips(), problems);
        JsonArray list = new JsonArray();
        problems.forEach(list::add);
        // Problems from building the clips are listed first, then those the clip file reports
        // itself.
        clips.problems().forEach(list::add);
        return new Compiled(result.compiled().rig(), clips, list, null);
    }

    /** The namespace a rig's clips live under, taken from their own names. */
    private static String prefixOf(ClipReader.ClipFile clips) {
        // Uses the first name, in map order, that has a dot past its first character, up to and
        // including the last dot; "a.b.walk" gives "a.b.". If no name qualifies, the result is "".
        for (String name : clips.clips().keySet()) {
            int at = name.lastIndexOf('.');
            if (at > 0) return name.substring(0, at + 1);
        }
        return "";
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }
}
