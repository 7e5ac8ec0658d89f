/*
 * Turns one Bedrock creature's geometry JSON, an optional animation JSON, optional membrane data
 * and a map of worn geometries into a Converted bundle. convert first walks the geometry's bones
 * to build bone and socket sources. It fills a set of bone names that later checks parents,
 * animation tracks and the cubes of worn pieces. It then reads the clips and membranes, builds the
 * creature's model through model(), and builds one model per worn entry. A single problems list is
 * shared by every step, and membrane or worn failures caught as RuntimeException become problem
 * lines. The helpers bones, triple and doubles turn missing keys into an empty array or a zero
 * triple.
 */
package net.lannefen.liberanimalium.anim.core.model.convert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.clip.ClipSource;
import net.lannefen.liberanimalium.anim.core.model.membrane.MembranePanel;
import net.lannefen.liberanimalium.anim.core.model.source.ModelSource;
import net.lannefen.liberanimalium.anim.core.model.source.RigSource;
import net.lannefen.liberanimalium.anim.core.rig.RigReader;

/**
 * Converts a Bedrock pack creature — its {@code .geo.json}, optional {@code .animation.json},
 * optional membrane chains and worn geometries — into the engine's sources: one rig source (bones,
 * locators as sockets, the animations as clips) and one model source per geometry. Values stay in
 * Bedrock units (pixels, degrees); the compiler does the mirroring. Faults are collected as
 * problems; only a file without geometry throws.
 */
public final class BedrockConverter {

    private BedrockConverter() {}

    /** The converted sources, the worn models by their key, and what was wrong on the way. */
    public record Converted(RigSource rig, ModelSource model, Map<String, ModelSource> worn, List<String> problems) {}

    /**
     * Both animation and membrane may be null, but worn must not be, since its entries are
     * iterated. A failure in RigReader.geometry(geo) is not caught here.
     */
    public static Converted convert(String id, JsonObject geo, JsonObject animation, JsonObject membrane,
                                    Map<String, JsonObject> worn) {
        List<String> problems = new ArrayList<>();
        JsonObject geometry = RigReader.geometry(geo);
        JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : new JsonObject();
        // A missing texture size becomes 0, which model() then reports as a problem.
        int width = description.has("texture_width") ? description.get("texture_width").getAsInt() : 0;
        int height = description.has("texture_height") ? description.get("texture_height").getAsInt() : 0;

        List<RigSource.BoneSource> bones = new ArrayList<>();
        List<RigSource.SocketSource> sockets = new ArrayList<>();
        // Holds each kept bone name; it serves for duplicate detection and, later, as the set of
        // valid bones for parents, tracks and worn cubes.
        Set<String> names = new HashSet<>();
        for (JsonElement e : bones(geometry)) {
            JsonObject b = e.getAsJsonObject();
            if (!b.has("name")) {
                problems.add("a bone without a name is left out");
                continue;
            }
            String name = b.get("name").getAsString();
            // Set.add returns false for a name already seen, so a later bone of that name is
            // dropped whole, locators included.
            if (!names.add(name)) {
                problems.add("bone " + name + " is named twice; the first is kept");
                continue;
            }
            String parent = b.has("parent") ? b.get("parent").getAsString() : null;
            // A missing pivot or rotation becomes {0, 0, 0}.
            bones.add(new RigSource.BoneSource(name, parent, triple(b, "pivot"), triple(b, "rotation"), false));
            if (b.has("locators") && b.get("locators").isJsonObject()) {
                for (Map.Entry<String, JsonElement> l : b.getAsJsonObject("locators").entrySet()) {
                    JsonElement v = l.getValue();
                    // A locator is either a bare array (position only) or an object with offset
                    // and rotation; any other value gives zeros. For example, "tip": [0, 24, -3]
                    // gives position (0, 24, -3) and rotation (0, 0, 0).
                    double[] position = v.isJsonArray() ? doubles(v.getAsJsonArray())
                            : v.isJsonObject() ? triple(v.getAsJsonObject(), "offset") : new double[3];
                    double[] rotation = v.isJsonObject() ? triple(v.getAsJsonObject(), "rotation") : new double[3];
                    sockets.add(new RigSource.SocketSource(l.getKey(), name, position, rotation));
                }
            }
        }
        // The parent check runs after every bone is collected, so a parent listed after its child
        // still counts; a missing parent is only reported and the bone stays.
        for (RigSource.BoneSource b : bones) {
            if (b.parent() != null && !names.contains(b.parent())) {
                problems.add("bone " + b.name() + " names a missing parent " + b.parent());
            }
        }

        List<ClipSource> clips = List.of();
        if (animation != null) {
            ClipReader.SourceFile read = ClipReader.sources(animation);
            clips = read.clips();
            for (String p : read.problems()) problems.add("animation: " + p);
            for (ClipSource clip : clips) {
                for (ClipSource.TrackSource track : clip.tracks()) {
                    // A track on an unknown bone is reported, but its clip is kept unchanged.
                    if (!names.contains(track.bone())) {
                        problems.add("animation " + clip.name() + " moves " + track.bone() + ", not a bone of the geometry");
                    }
                }
            }
        }
        RigSource rig = new RigSource(id, null, List.copyOf(bones), List.of(), List.of(), List.copyOf(sockets), clips);

        List<ModelSource.MembraneSource> membranes = new ArrayList<>();
        if (membrane != null) {
            // The chains are read from a "chains" object when one is present; otherwise the whole
            // membrane object is taken as the chains.
            JsonObject chains = membrane.has("chains") && membrane.get("chains").isJsonObject()
                    ? membrane.getAsJsonObject("chains") : membrane;
            try {
                for (MembranePanel p : MembranePanels.read(chains)) {
                    // A tip panel reaches past its corners: the model's edge extension.
                    membranes.add(new ModelSource.MembraneSource(p.corner(), null, p.uvTop(), p.uvBottom(),
                            p.localDorsal(), p.dorsalAnchor(), p.restRatio(), p.foldRef(), p.creasePeak(),
                            p.uStart(), p.uEnd(), p.tip(), 0));
                }
            } catch (RuntimeException ex) {
                // A read failure becomes one problem line, and the model is still built from
                // whatever panels were added before it.
                problems.add("the membranes do not read: " + ex.getMessage());
            }
        }
        // The creature model takes id both as its own id and as its rig, and its problems get no
        // prefix.
        ModelSource model = model(id, id, geometry, width, height, membranes, problems, "");

        Map<String, ModelSource> wornModels = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> w : worn.entrySet()) {
            try {
                JsonObject wornGeometry = RigReader.geometry(w.getValue());
                JsonObject d = wornGeometry.has("description") ? wornGeometry.getAsJsonObject("description") : new JsonObject();
                // A worn geometry without its own texture size inherits the creature's.
                int ww = d.has("texture_width") ? d.get("texture_width").getAsInt() : width;
                int wh = d.has("texture_height") ? d.get("texture_height").getAsInt() : height;
                // The worn model is keyed by its map key, is drawn on the creature's rig, has no
                // membranes, and its problems carry the key as a prefix.
                ModelSource m = model(w.getKey(), id, wornGeometry, ww, wh, List.of(), problems, w.getKey() + ": ");
                // A worn piece is drawn on the creature's bones; its cubes on other bones go.
                List<ModelSource.CubeSource> kept = new ArrayList<>();
                for (ModelSource.CubeSource c : m.cubes()) {
                    if (names.contains(c.bone())) kept.add(c);
                    else problems.add(w.getKey() + ": a cube on " + c.bone() + ", not a bone of " + id + ", is left out");
                }
                // The model is rebuilt so that only the filtered cubes change; every other field
                // is carried over.
                wornModels.put(w.getKey(), new ModelSource(m.id(), m.rig(), m.textureWidth(), m.textureHeight(),
                        List.copyOf(kept), m.membranes(), m.materials()));
            } catch (RuntimeException ex) {
                // One unreadable worn entry is reported and skipped, and the remaining entries are
                // still converted.
                problems.add(w.getKey() + ": the worn geometry does not read: " + ex.getMessage());
            }
        }
        return new Converted(rig, model, wornModels, List.copyOf(problems));
    }

    /** The cubes of a geometry as a model source on rig {@code rig}. */
    private static ModelSource model(String id, String rig, JsonObject geometry, int width, int height,
                                     List<ModelSource.MembraneSource> membranes, List<String> problems, String where) {
        // A size of 0 or less in either axis is reported, but the model is still built.
        if (width <= 0 || height <= 0) problems.add(where + "the geometry has no texture size");
        List<ModelSource.CubeSource> cubes = new ArrayList<>();
        for (JsonElement e : bones(geometry)) {
            JsonObject b = e.getAsJsonObject();
            // Bones without a name or without a cube array are skipped silently here.
            if (!b.has("name") || !b.has("cubes") || !b.get("cubes").isJsonArray()) continue;
            String bone = b.get("name").getAsString();
            double[] bonePivot = triple(b, "pivot");
            // The bone's mirror and inflate serve as defaults that each cube's own keys override.
            boolean boneMirror = b.has("mirror") && b.get("mirror").getAsBoolean();
            double boneInflate = b.has("inflate") ? b.get("inflate").getAsDouble() : 0;
            // i counts every cube, skipped ones included, so the index in a problem matches the
            // cube's position in the JSON array.
            int i = 0;
            for (JsonElement ce : b.getAsJsonArray("cubes")) {
                JsonObject c = ce.getAsJsonObject();
                if (!c.has("origin") || !c.has("size")) {
                    problems.add(where + "cube " + i + " of " + bone + " has no origin or size: left out");
                    i++;
                    continue;
                }
                // When a cube has no pivot of its own it gets a clone of the bone pivot, so no two
                // cubes share one array.
                cubes.add(new ModelSource.CubeSource(bone, triple(c, "origin"), triple(c, "size"),
                        c.has("pivot") ? triple(c, "pivot") : bonePivot.clone(), triple(c, "rotation"),
                        c.has("inflate") ? c.get("inflate").getAsDouble() : boneInflate,
                        c.has("mirror") ? c.get("mirror").getAsBoolean() : boneMirror,
                        RigReader.uv(c), 0, null, 1));
                i++;
            }
        }
        return new ModelSource(id, rig, width, height, List.copyOf(cubes), List.copyOf(membranes), List.of());
    }

    private static JsonArray bones(JsonObject geometry) {
        // When bones is missing or not an array, the loops that use this run zero times.
        return geometry.has("bones") && geometry.get("bones").isJsonArray() ? geometry.getAsJsonArray("bones") : new JsonArray();
    }

    private static double[] triple(JsonObject o, String key) {
        // When the key is missing or not an array, the result is {0, 0, 0}.
        return o.has(key) && o.get(key).isJsonArray() ? doubles(o.getAsJsonArray(key)) : new double[3];
    }

    private static double[] doubles(JsonArray a) {
        double[] out = new double[3];
        // At most three entries are read: [1, 2] gives {1, 2, 0}, and a fourth entry is ignored.
        for (int i = 0; i < 3 && i < a.size(); i++) out[i] = a.get(i).getAsDouble();
        return out;
    }
}
