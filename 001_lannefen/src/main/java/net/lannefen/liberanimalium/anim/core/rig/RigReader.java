package net.lannefen.liberanimalium.anim.core.rig;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lannefen.liberanimalium.anim.core.model.Names;
import org.joml.Quaternionf;

/**
 * Reads a Bedrock {@code .geo.json} straight into a {@link Rig}, cubes baked, with the same
 * conventions the compiler uses: x mirrored (pivots and cube boxes), rotation signs crossed on x
 * and y, degrees to radians. Locators become sockets. Faults in the skeleton are collected in
 * {@link Rig#problems()} instead of failing the read; a file without any geometry throws.
 */
public final class RigReader {

    private RigReader() {}

    /** Face indices, in the order of a Bedrock per-face UV object. */
    public static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3, UP = 4, DOWN = 5;

    /** The per-face UV keys, by face index. */
    public static final String[] FACE_NAMES = {"north", "east", "south", "west", "up", "down"};

    /**
     * The corner slots of each face, top-left, bottom-left, bottom-right, top-right as seen from
     * outside, so the winding is counter-clockwise about the outward normal. Slot bits: 1 high x,
     * 2 high y, 4 high z, in the mirrored (drawn) space.
     */
    private static final int[][] FACES = {
            {3, 1, 0, 2},   // north, -z
            {2, 0, 4, 6},   // east: Bedrock +x, drawn -x
            {6, 4, 5, 7},   // south, +z
            {7, 5, 1, 3},   // west: Bedrock -x, drawn +x
            {2, 6, 7, 3},   // up, +y
            {4, 0, 1, 5},   // down, -y
    };

    /** The outward normal of each face, in drawn space. */
    private static final float[][] NORMALS = {
            {0, 0, -1}, {-1, 0, 0}, {0, 0, 1}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0},
    };

    /** The geometry's corner slots of {@code face}; the order is the same for mirrored and box-mapped cubes (mirroring moves the UVs, not the corners). */
    public static int[] faceCorners(int face, boolean mirror, boolean box) {
        return FACES[face].clone();
    }

    public static Rig read(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) throw new IllegalArgumentException("not a geometry file");
        return read(root.getAsJsonObject());
    }

    /** The first geometry of a {@code .geo.json}: the {@code minecraft:geometry} array's first entry, or a legacy {@code geometry.*} object. */
    public static JsonObject geometry(JsonObject file) {
        if (file.has("minecraft:geometry") && file.get("minecraft:geometry").isJsonArray()) {
            JsonArray all = file.getAsJsonArray("minecraft:geometry");
            if (!all.isEmpty() && all.get(0).isJsonObject()) return all.get(0).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : file.entrySet()) {
            if (e.getKey().startsWith("geometry.") && e.getValue().isJsonObject()) {
                JsonObject g = e.getValue().getAsJsonObject();
                if (!g.has("description")) {
                    // The legacy form keeps the identifier in the key and the texture size at the top.
                    JsonObject description = new JsonObject();
                    description.addProperty("identifier", e.getKey());
                    if (g.has("texturewidth")) description.add("texture_width", g.get("texturewidth"));
                    if (g.has("textureheight")) description.add("texture_height", g.get("textureheight"));
                    g = g.deepCopy();
                    g.add("description", description);
                }
                return g;
            }
        }
        throw new IllegalArgumentException("no geometry in the file");
    }

    public static Rig read(JsonObject file) {
        JsonObject geo = geometry(file);
        JsonObject description = geo.has("description") ? geo.getAsJsonObject("description") : new JsonObject();
        String identifier = description.has("identifier") ? description.get("identifier").getAsString() : "";
        int width = description.has("texture_width") ? description.get("texture_width").getAsInt() : 0;
        int height = description.has("texture_height") ? description.get("texture_height").getAsInt() : 0;
        List<String> problems = new ArrayList<>();
        if (width <= 0 || height <= 0) problems.add("the geometry has no texture size");

        // Bones by name, in file order; a repeated name keeps the first.
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        JsonArray bonesJson = geo.has("bones") && geo.get("bones").isJsonArray() ? geo.getAsJsonArray("bones") : new JsonArray();
        for (JsonElement e : bonesJson) {
            JsonObject b = e.getAsJsonObject();
            if (!b.has("name")) {
                problems.add("a bone without a name is left out");
                continue;
            }
            String name = b.get("name").getAsString();
            if (byName.containsKey(name)) problems.add("bone " + name + " is named twice; the first is kept");
            else byName.put(name, b);
        }
        Map<String, List<String>> kids = new HashMap<>();
        List<String> roots = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : byName.entrySet()) {
            String parent = e.getValue().has("parent") ? e.getValue().get("parent").getAsString() : null;
            if (parent == null || parent.isBlank()) {
                roots.add(e.getKey());
            } else if (!byName.containsKey(parent)) {
                problems.add("bone " + e.getKey() + " names a missing parent " + parent + "; it is a root");
                roots.add(e.getKey());
            } else {
                kids.computeIfAbsent(parent, k -> new ArrayList<>()).add(e.getKey());
            }
        }
        // Depth-first, so every parent comes before its children.
        List<String> order = new ArrayList<>();
        List<Integer> parents = new ArrayList<>();
        for (String root : roots) walk(root, -1, kids, order, parents);
        Set<String> seen = new HashSet<>(order);
        for (String name : byName.keySet()) {
            if (!seen.contains(name)) problems.add("bone " + name + " hangs in a loop of parents; it is left out");
        }
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < order.size(); i++) index.put(order.get(i), i);

        List<RigBone> bones = new ArrayList<>();
        List<RigSocket> sockets = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            String name = order.get(i);
            JsonObject b = byName.get(name);
            double[] pivot = triple(b, "pivot", 0);
            double[] rotation = triple(b, "rotation", 0);
            boolean boneMirror = b.has("mirror") && b.get("mirror").getAsBoolean();
            double boneInflate = b.has("inflate") ? b.get("inflate").getAsDouble() : 0;
            List<RigCube> cubes = new ArrayList<>();
            if (b.has("cubes") && b.get("cubes").isJsonArray()) {
                int c = 0;
                for (JsonElement ce : b.getAsJsonArray("cubes")) {
                    JsonObject cube = ce.getAsJsonObject();
                    try {
                        cubes.add(bake(triple(cube, "origin", 0), triple(cube, "size", 0),
                                cube.has("pivot") ? triple(cube, "pivot", 0) : pivot,
                                triple(cube, "rotation", 0),
                                cube.has("inflate") ? cube.get("inflate").getAsDouble() : boneInflate,
                                cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror,
                                uv(cube), null, width, height));
                    } catch (RuntimeException ex) {
                        problems.add("cube " + c + " of " + name + " does not read: " + ex.getMessage());
                    }
                    c++;
                }
            }
            if (b.has("locators") && b.get("locators").isJsonObject()) {
                for (Map.Entry<String, JsonElement> l : b.getAsJsonObject("locators").entrySet()) {
                    sockets.add(socket(l.getKey(), l.getValue(), i));
                }
            }
            int[] children = kids.getOrDefault(name, List.of()).stream().mapToInt(index::get).toArray();
            bones.add(new RigBone(i, name, parents.get(i),
                    (float) -pivot[0] + 0f, (float) pivot[1], (float) pivot[2],
                    (float) Math.toRadians(-rotation[0]) + 0f,
                    (float) Math.toRadians(-rotation[1]) + 0f,
                    (float) Math.toRadians(rotation[2]),
                    List.copyOf(cubes), children, false));
        }
        if (bones.isEmpty()) problems.add("the geometry has no bones");
        return Rig.of(identifier, width, height, bones, problems, List.of(), sockets, 0L);
    }

    private static void walk(String name, int parent, Map<String, List<String>> kids,
                             List<String> order, List<Integer> parents) {
        int mine = order.size();
        order.add(name);
        parents.add(parent);
        for (String c : kids.getOrDefault(name, List.of())) walk(c, mine, kids, order, parents);
    }

    /** A locator: either a bare position or an object with {@code offset} and {@code rotation}. */
    private static RigSocket socket(String name, JsonElement value, int bone) {
        double[] position = new double[3];
        double[] rotation = new double[3];
        if (value.isJsonArray()) {
            position = doubles(value.getAsJsonArray(), 3);
        } else if (value.isJsonObject()) {
            JsonObject o = value.getAsJsonObject();
            position = triple(o, "offset", 0);
            rotation = triple(o, "rotation", 0);
        }
        Quaternionf q = new Quaternionf().rotationZYX(
                (float) Math.toRadians(rotation[2]),
                (float) Math.toRadians(-rotation[1]) + 0f,
                (float) Math.toRadians(-rotation[0]));
        return new RigSocket(name, Names.hash(name), bone,
                (float) -position[0], (float) position[1], (float) position[2], q.x, q.y, q.z, q.w);
    }

    /** A cube's UV: a box unwrap at {@code [u, v]}, or a per-face object. */
    public static CubeUv uv(JsonObject cube) {
        if (!cube.has("uv")) return CubeUv.box(0, 0);
        JsonElement uv = cube.get("uv");
        if (uv.isJsonArray()) {
            double[] at = doubles(uv.getAsJsonArray(), 2);
            return CubeUv.box(at[0], at[1]);
        }
        JsonObject faces = uv.getAsJsonObject();
        CubeUv.Face[] out = new CubeUv.Face[6];
        for (int f = 0; f < 6; f++) {
            if (!faces.has(FACE_NAMES[f]) || !faces.get(FACE_NAMES[f]).isJsonObject()) continue;
            JsonObject face = faces.getAsJsonObject(FACE_NAMES[f]);
            double[] at = face.has("uv") ? doubles(face.getAsJsonArray("uv"), 2) : new double[2];
            double[] size = face.has("uv_size") ? doubles(face.getAsJsonArray("uv_size"), 2) : new double[2];
            int rotation = face.has("uv_rotation") ? face.get("uv_rotation").getAsInt() : 0;
            out[f] = new CubeUv.Face(true, at[0], at[1], size[0], size[1], rotation);
        }
        return CubeUv.perFace(out);
    }

    /**
     * Bakes one source cube (Bedrock units: pixels, degrees) into its {@link RigCube}.
     *
     * @param offsets optional per-corner offsets in pixels, by corner slot (may be null)
     * @param textureWidth the texture width UVs are divided by (pixels as given when not positive)
     */
    public static RigCube bake(double[] origin, double[] size, double[] pivot, double[] rotation,
                               double inflate, boolean mirror, CubeUv uv, double[][] offsets,
                               int textureWidth, int textureHeight) {
        double[] r = rotation == null ? new double[3] : rotation;
        double[] p = pivot == null ? new double[3] : pivot;
        // The box in blocks, x mirrored, grown by the inflate (pixels).
        double x1 = (-(origin[0] + size[0]) - inflate) / 16.0;
        double y1 = (origin[1] - inflate) / 16.0;
        double z1 = (origin[2] - inflate) / 16.0;
        double x2 = (-origin[0] + inflate) / 16.0;
        double y2 = (origin[1] + size[1] + inflate) / 16.0;
        double z2 = (origin[2] + size[2] + inflate) / 16.0;
        float[] corners = new float[24];
        for (int k = 0; k < 8; k++) {
            corners[k * 3] = (float) ((k & 1) != 0 ? x2 : x1);
            corners[k * 3 + 1] = (float) ((k & 2) != 0 ? y2 : y1);
            corners[k * 3 + 2] = (float) ((k & 4) != 0 ? z2 : z1);
            if (offsets != null && k < offsets.length && offsets[k] != null) {
                corners[k * 3] += (float) (-offsets[k][0] / 16.0);
                corners[k * 3 + 1] += (float) (offsets[k][1] / 16.0);
                corners[k * 3 + 2] += (float) (offsets[k][2] / 16.0);
            }
        }
        CubeUv mapping = uv == null ? CubeUv.box(0, 0) : uv;
        double w = textureWidth > 0 ? textureWidth : 1;
        double h = textureHeight > 0 ? textureHeight : 1;
        RigQuad[] quads = new RigQuad[6];
        for (int f = 0; f < 6; f++) {
            double[] rect = rect(mapping, f, size);
            if (rect == null) continue;
            int rot = 0;
            if (!mapping.box()) rot = ((mapping.faces()[f].rotation() / 90) % 4 + 4) % 4;
            // top-left, bottom-left, bottom-right, top-right of the rectangle
            double[][] corner = {
                    {rect[0], rect[1]}, {rect[0], rect[1] + rect[3]},
                    {rect[0] + rect[2], rect[1] + rect[3]}, {rect[0] + rect[2], rect[1]}};
            if (mirror) {
                // Mirroring swaps the left and right UVs; the corners and the winding stay.
                double[][] m = {corner[3], corner[2], corner[1], corner[0]};
                corner = new double[][]{{m[0][0], corner[0][1]}, {m[1][0], corner[1][1]}, {m[2][0], corner[2][1]}, {m[3][0], corner[3][1]}};
            }
            float[] positions = new float[12];
            float[] uvs = new float[8];
            int[] slots = FACES[f];
            for (int k = 0; k < 4; k++) {
                int s = slots[k];
                positions[k * 3] = corners[s * 3];
                positions[k * 3 + 1] = corners[s * 3 + 1];
                positions[k * 3 + 2] = corners[s * 3 + 2];
                double[] t = corner[(k + rot) % 4];
                uvs[k * 2] = (float) (t[0] / w);
                uvs[k * 2 + 1] = (float) (t[1] / h);
            }
            quads[f] = new RigQuad(positions, uvs, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
        }
        return new RigCube(
                (float) -p[0], (float) p[1], (float) p[2],
                (float) size[0], (float) size[1], (float) size[2],
                (float) Math.toRadians(-r[0]), (float) Math.toRadians(-r[1]), (float) Math.toRadians(r[2]),
                (float) origin[0], (float) origin[1], (float) origin[2],
                (float) inflate, mirror, mapping, corners, quads);
    }

    /** The texture rectangle {@code {u, v, width, height}} of a face in pixels, or null when the face is not drawn. */
    private static double[] rect(CubeUv uv, int face, double[] size) {
        if (!uv.box()) {
            CubeUv.Face f = uv.faces() == null || face >= uv.faces().length ? null : uv.faces()[face];
            return f == null || !f.drawn() ? null : new double[]{f.u(), f.v(), f.width(), f.height()};
        }
        double sx = size[0], sy = size[1], sz = size[2];
        double u = uv.u(), v = uv.v();
        double[] r = switch (face) {
            case NORTH -> new double[]{u + sz, v + sz, sx, sy};
            case EAST -> new double[]{u, v + sz, sz, sy};
            case SOUTH -> new double[]{u + sz + sx + sz, v + sz, sx, sy};
            case WEST -> new double[]{u + sz + sx, v + sz, sz, sy};
            case UP -> new double[]{u + sz, v, sx, sz};
            default -> new double[]{u + sz + sx, v, sx, sz};
        };
        // A box face with no area draws nothing.
        return r[2] == 0 || r[3] == 0 ? null : r;
    }

    private static double[] triple(JsonObject o, String key, double fallback) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return new double[]{fallback, fallback, fallback};
        return doubles(o.getAsJsonArray(key), 3);
    }

    private static double[] doubles(JsonArray a, int n) {
        double[] out = new double[n];
        for (int i = 0; i < n && i < a.size(); i++) out[i] = a.get(i).getAsDouble();
        return out;
    }
}
