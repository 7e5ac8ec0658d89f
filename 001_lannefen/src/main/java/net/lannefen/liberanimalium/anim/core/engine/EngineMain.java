/*
 * Runs a line-based JSON request loop over standard input and output: main reads one JSON object
 * per line, answer dispatches on its "op" string to a handler, and the handler's JSON object,
 * always carrying an "ok" flag, is printed back as one line. The rig, convert, compile, species
 * and sources handlers read files named by paths in the request, pass them through RigReader,
 * BedrockConverter and FaunaCompiler, and some write .frig and .fmdl files into the "out"
 * directory. An IOException or RuntimeException from a handler becomes an error object and the
 * loop goes on; a "quit" request or end of input ends it. Requests share no state.
 */
package net.lannefen.liberanimalium.anim.core.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.model.CompileReport;
import net.lannefen.liberanimalium.anim.core.model.FaunaCompiler;
import net.lannefen.liberanimalium.anim.core.model.RigFile;
import net.lannefen.liberanimalium.anim.core.model.convert.BedrockConverter;
import net.lannefen.liberanimalium.anim.core.model.source.ModelSource;
import net.lannefen.liberanimalium.anim.core.model.source.RigSource;
import net.lannefen.liberanimalium.anim.core.model.source.SourceJson;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.RigReader;

public final class EngineMain {

    private EngineMain() {}

    public static void main(String[] args) throws IOException {
        // Autoflush is on, so each answer line is pushed out as soon as it is printed and a caller
        // waiting on a reply can read it before sending the next request.
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Blank lines get no answer at all, so replies do not pair one-to-one with input
            // lines.
            if (line.isBlank()) {
                continue;
            }
            JsonObject request;
            String op;
            try {
                // Malformed JSON, JSON that is not an object and an op that is no string all throw
                // here; the line gets an error answer and the loop carries on.
                request = JsonParser.parseString(line).getAsJsonObject();
                // A request without "op" gets the empty string, which falls to the default branch
                // of answer and comes back as "no such request: ".
                op = request.has("op") ? request.get("op").getAsString() : "";
            } catch (RuntimeException e) {
                out.println(error("not a request: " + e.getMessage()));
                continue;
            }
            // "quit" ends the loop without printing any answer.
            if (op.equals("quit")) {
                return;
            }
            out.println(answer(op, request));
        }
    }

    /**
     * Every handler failure is turned into an error object holding the exception's simple class
     * name and message. For example, a "rig" request without "geo" makes request.get return null,
     * getAsString then throws a NullPointerException, and that is what the caller receives.
     */
    public static JsonObject answer(String op, JsonObject request) {
        try {
            return switch (op) {
                case "ping" -> ping();
                case "rig" -> rig(Path.of(request.get("geo").getAsString()));
                case "convert" -> convert(request);
                case "compile" -> compile(request);
                case "species" -> species(request);
                case "sources" -> sources(request);
                default -> error("no such request: " + op);
            };
        } catch (IOException | RuntimeException e) {
            return error(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static JsonObject ping() {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        // The version comes from the package's manifest Implementation-Version when there is one,
        // and "dev" otherwise.
        out.addProperty("format", 2);
        Package p = EngineMain.class.getPackage();
        out.addProperty("version",
                p != null && p.getImplementationVersion() != null
                        ? p.getImplementationVersion() : "dev");
        return out;
    }

    /** Reads one .geo.json and describes its skeleton. */
    static JsonObject rig(Path geo) throws IOException {
        Rig rig;
        try (Reader reader = Files.newBufferedReader(geo, StandardCharsets.UTF_8)) {
            rig = RigReader.read(reader);
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("identifier", rig.identifier());
        JsonArray bones = new JsonArray();
        // Each bone is reported with pivot and rest as [x, y, z] arrays and its cubes only as a
        // count.
        for (RigBone bone : rig.bones()) {
            JsonObject b = new JsonObject();
            b.addProperty("name", bone.name());
            b.addProperty("parent", bone.parent());
            b.add("pivot", triple(bone.pivotX(), bone.pivotY(), bone.pivotZ()));
            b.add("rest", triple(bone.restX(), bone.restY(), bone.restZ()));
            b.addProperty("cubes", bone.cubes().size());
            b.addProperty("helper", bone.helper());
            bones.add(b);
        }
        out.add("bones", bones);
        JsonArray problems = new JsonArray();
        // Problems found by the reader are passed on, but "ok" stays true whatever they are.
        rig.problems().forEach(problems::add);
        out.add("problems", problems);
        return out;
    }

    /**
     * One pack creature converted and compiled: one .frig, then one .fmdl
     * per model, each written only when its own report is ok.
     */
    static JsonObject convert(JsonObject request) throws IOException {
        String id = request.get("id").getAsString();
        Path out = Path.of(request.get("out").getAsString());
        // A LinkedHashMap keeps the worn models in request order. Each path is read as a JSON
        // object here, before conversion, so a missing file fails the whole request.
        Map<String, JsonObject> worn = new LinkedHashMap<>();
        if (request.has("worn")) {
            for (Map.Entry<String, JsonElement> e : request.getAsJsonObject("worn").entrySet()) {
                worn.put(e.getKey(), json(Path.of(e.getValue().getAsString())));
            }
        }
        BedrockConverter.Converted converted = BedrockConverter.convert(
                id,
                json(Path.of(request.get("geo").getAsString())),
                optional(request, "animation"),
                optional(request, "membrane"),
                worn);
        long seed = seed(request);
        int mark = request.has("mark") ? request.get("mark").getAsInt() : 0;

        JsonObject answer = new JsonObject();
        JsonArray problems = new JsonArray();
        converted.problems().forEach(problems::add);
        answer.add("problems", problems);
        JsonObject reports = new JsonObject();

        // The base lookup always returns null, so the converted rig is compiled with no base rig
        // to draw on.
        FaunaCompiler.RigResult rig = FaunaCompiler.compileRig(converted.rig(), base -> null, seed);
        reports.add(id + ".frig", rig.report().toJson());
        // "ok" starts as the rig's result and each model's result is ANDed in below, so the answer
        // is ok only if the rig and every model compiled.
        boolean ok = rig.report().ok();
        // Models compile against the compiled rig, so when the rig fails no model is tried, and
        // the output directory is not even created.
        if (ok) {
            Files.createDirectories(out);
            Files.write(out.resolve(id + ".frig"), rig.bytes());
            Rig compiled = rig.compiled().rig();
            Map<String, ModelSource> models = new LinkedHashMap<>();
            models.put(id, converted.model());
            // The main model goes in first under the creature id. A worn key equal to that id
            // would replace it, keeping its first position.
            models.putAll(converted.worn());
            for (Map.Entry<String, ModelSource> m : models.entrySet()) {
                FaunaCompiler.ModelResult model = FaunaCompiler.compileModel(
                        m.getValue(), compiled, seed, mark);
                reports.add(m.getKey() + ".fmdl", model.report().toJson());
                if (model.report().ok()) {
                    // A failed model writes no file, but the loop still goes on to the rest.
                    Files.write(out.resolve(m.getKey() + ".fmdl"), model.bytes());
                }
                ok &= model.report().ok();
            }
        }
        answer.addProperty("ok", ok);
        answer.add("reports", reports);
        return answer;
    }

    /**
     * The compiler, one file at a time: with "rig" (and optional "bases")
     * it writes a .frig; otherwise a "model" source compiled against the
     * compiled "rigFile" writes a .fmdl.
     */
    static JsonObject compile(JsonObject request) throws IOException {
        Path out = Path.of(request.get("out").getAsString());
        long seed = seed(request);
        JsonObject answer = new JsonObject();
        // The presence of "rig" picks the branch; a "model" in the same request is then ignored.
        if (request.has("rig")) {
            RigSource source = SourceJson.rig(request.getAsJsonObject("rig"));
            Map<String, RigSource> bases = new HashMap<>();
            if (request.has("bases")) {
                for (Map.Entry<String, JsonElement> e
                        : request.getAsJsonObject("bases").entrySet()) {
                    bases.put(e.getKey(), SourceJson.rig(e.getValue().getAsJsonObject()));
                }
            }
            FaunaCompiler.RigResult result =
                    FaunaCompiler.compileRig(source, bases::get, seed);
            if (result.report().ok()) {
                Files.createDirectories(out);
                // The file is named by the source's own id, not by any request field.
                Files.write(out.resolve(source.id() + ".frig"), result.bytes());
            }
            answer.addProperty("ok", result.report().ok());
            answer.add("report", result.report().toJson());
            return answer;
        }
        ModelSource source = SourceJson.model(request.getAsJsonObject("model"));
        // The model is compiled against an already written .frig read back from disk, not against
        // a rig source.
        RigFile.Compiled rig = RigFile.read(
                Files.readAllBytes(Path.of(request.get("rigFile").getAsString())));
        int mark = request.has("mark") ? request.get("mark").getAsInt() : 0;
        FaunaCompiler.ModelResult result = FaunaCompiler.compileModel(source, rig.rig(), seed, mark);
        if (result.report().ok()) {
            Files.createDirectories(out);
            Files.write(out.resolve(source.id() + ".fmdl"), result.bytes());
        }
        answer.addProperty("ok", result.report().ok());
        answer.add("report", result.report().toJson());
        return answer;
    }

    /**
     * A rig nobody drew: load a base creature, apply the species edit,
     * derive the model onto the new proportions, compile both.
     */
    static JsonObject species(JsonObject request) throws IOException {
        String id = request.get("id").getAsString();
        Path out = Path.of(request.get("out").getAsString());
        JsonObject base = request.getAsJsonObject("base");
        String baseId = base.get("id").getAsString();
        // The base is converted without worn models, so the species gets only the main model.
        BedrockConverter.Converted converted = BedrockConverter.convert(
                baseId,
                json(Path.of(base.get("geo").getAsString())),
                optional(base, "animation"),
                optional(base, "membrane"),
                Map.of());
        JsonObject source = new JsonObject();
        source.addProperty("id", id);
        source.addProperty("base", baseId);
        // Only these four keys reach the species source; anything else in the request is ignored.
        for (String key : new String[] {"bones", "removed", "helpers", "sockets"}) {
            if (request.has(key)) {
                source.add(key, request.get(key));
            }
        }
        RigSource species = SourceJson.rig(source);
        long seed = seed(request);
        int mark = request.has("mark") ? request.get("mark").getAsInt() : 0;
        // The lookup resolves only the base's id to its converted rig; every other name gives
        // null.
        Function<String, RigSource> bases =
                name -> name.equals(baseId) ? converted.rig() : null;

        JsonObject answer = new JsonObject();
        JsonObject reports = new JsonObject();
        FaunaCompiler.RigResult rig = FaunaCompiler.compileRig(species, bases, seed);
        reports.add(id + ".frig", rig.report().toJson());
        boolean ok = rig.report().ok();
        if (ok) {
            Files.createDirectories(out);
            Files.write(out.resolve(id + ".frig"), rig.bytes());
            // fit gathers problems from resolving both rigs and deriving the model, then the
            // compile report is appended, so the .fmdl entry shows every stage in one report.
            CompileReport fit = new CompileReport();
            ModelSource model = FaunaCompiler.derive(
                    converted.model(),
                    FaunaCompiler.resolve(converted.rig(), bases, fit),
                    FaunaCompiler.resolve(species, bases, fit),
                    id, fit);
            FaunaCompiler.ModelResult result = FaunaCompiler.compileModel(
                    model, rig.compiled().rig(), seed, mark);
            fit.addAll(result.report());
            reports.add(id + ".fmdl", fit.toJson());
            if (result.report().ok()) {
                Files.write(out.resolve(id + ".fmdl"), result.bytes());
            }
            // Reached only when the rig was ok, so this is the same as ANDing the two results.
            ok = result.report().ok();
        }
        answer.addProperty("ok", ok);
        answer.add("reports", reports);
        return answer;
    }

    /** The pack converted and its sources returned as JSON, nothing compiled. */
    static JsonObject sources(JsonObject request) throws IOException {
        String id = request.get("id").getAsString();
        Map<String, JsonObject> worn = new LinkedHashMap<>();
        if (request.has("worn")) {
            for (Map.Entry<String, JsonElement> e : request.getAsJsonObject("worn").entrySet()) {
                worn.put(e.getKey(), json(Path.of(e.getValue().getAsString())));
            }
        }
        // The animation is never passed here; only geometry, membrane and worn models are
        // converted.
        BedrockConverter.Converted converted = BedrockConverter.convert(
                id,
                json(Path.of(request.get("geo").getAsString())),
                null,
                optional(request, "membrane"),
                worn);
        JsonObject answer = new JsonObject();
        // "ok" is true whenever conversion does not throw, even when problems are listed.
        answer.addProperty("ok", true);
        answer.add("rig", SourceJson.rig(converted.rig()));
        answer.add("model", SourceJson.model(converted.model()));
        JsonObject models = new JsonObject();
        converted.worn().forEach((key, model) -> models.add(key, SourceJson.model(model)));
        answer.add("worn", models);
        JsonArray problems = new JsonArray();
        converted.problems().forEach(problems::add);
        answer.add("problems", problems);
        return answer;
    }

    private static long seed(JsonObject request) {
        // Without "seed", each call draws a fresh value from SecureRandom, so two requests without
        // one get independent seeds; sending a seed fixes the value handed to the compiler.
        return request.has("seed") ? request.get("seed").getAsLong() : new SecureRandom().nextLong();
    }

    private static JsonObject json(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // The file must hold a JSON object; a top-level array makes getAsJsonObject throw,
            // which answer reports as an error.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static JsonObject optional(JsonObject request, String key) throws IOException {
        // A missing key, a JSON null and a path to no existing file all give null, so that input
        // is silently left out. A non-string value still throws from getAsString.
        if (!request.has(key) || request.get(key).isJsonNull()) {
            return null;
        }
        Path path = Path.of(request.get(key).getAsString());
        return Files.exists(path) ? json(path) : null;
    }

    private static JsonArray triple(float x, float y, float z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }

    /**
     * Used both by answer and by main for lines that do not parse, giving {"ok": false, "error":
     * message}.
     */
    public static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        return out;
    }
}
