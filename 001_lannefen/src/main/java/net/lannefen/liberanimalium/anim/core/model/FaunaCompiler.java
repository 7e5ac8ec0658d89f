package net.lannefen.liberanimalium.anim.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.clip.ClipSource;
import net.lannefen.liberanimalium.anim.core.model.codec.ModelCodec;
import net.lannefen.liberanimalium.anim.core.model.codec.ModelTables;
import net.lannefen.liberanimalium.anim.core.model.source.ModelSource;
import net.lannefen.liberanimalium.anim.core.model.source.RigSource;
import net.lannefen.liberanimalium.anim.core.rig.Rig;

/**
 * The whole pipeline: source to bytes, and the bytes read back through the same codec that wrote them.
 *
 * <p>A refusal comes back as a result with {@code bytes == null} and a report full of errors.
 */
public final class FaunaCompiler {

    private FaunaCompiler() {
    }

    /** A compiled rig: the bytes, the rig as read back from them, and the report. */
    public record RigResult(byte[] bytes, RigFile.Compiled compiled, CompileReport report) {
    }

    /** A compiled model: the bytes, the model as read back from them, and the report. */
    public record ModelResult(byte[] bytes, Model model, CompileReport report) {
    }

    /** Resolve {@code source}, build the rig, bind its clips and write it, reading the bytes back. */
    public static RigResult compileRig(RigSource source, Function<String, RigSource> bases, long seed) {
        CompileReport report = new CompileReport();
        // The report is checked only after binding, so errors from resolving, building and binding
        // are gathered into one report.
        RigSource resolved = RigCompiler.resolve(source, bases, report);
        Rig rig = RigCompiler.build(resolved, report);
        List<ClipSource> clips = RigCompiler.bind(resolved.clips(), rig, report);
        if (!report.ok()) {
            return new RigResult(null, null, report);
        }
        // Without a key nothing is sealed: the rig as built answers, with no bytes.
        if (!ModelCodec.keyed()) {
            return new RigResult(null, new RigFile.Compiled(rig, clips), report);
        }
        // The returned rig is the one read back from the bytes, not the in-memory rig, so a codec
        // mismatch shows up in the result.
        byte[] bytes = ModelCodec.current().writeRig(rig, clips, seed);
        return new RigResult(bytes, ModelCodec.current().readRig(bytes), report);
    }

    /** Compile {@code source} against {@code rig}; with a key, a rig without a hash is refused as not compiled. */
    public static ModelResult compileModel(ModelSource source, Rig rig, long seed, int mark) {
        CompileReport report = new CompileReport();
        // A zero hash marks an uncompiled rig. The tables are still built so that their errors
        // join this one in the same report.
        if (rig.hash() == 0 && ModelCodec.keyed()) {
            report.error("the rig " + source.rig() + " is not a compiled rig");
        }
        ModelTables tables = ModelCompiler.tables(source, rig, seed, mark, report);
        if (!report.ok()) {
            return new ModelResult(null, null, report);
        }
        // Without a key nothing is sealed: the model is read straight off its tables.
        if (!ModelCodec.keyed()) {
            return new ModelResult(null, plain(tables, rig, seed), report);
        }
        byte[] bytes = ModelCodec.current().writeModel(tables, seed);
        return new ModelResult(bytes, ModelCodec.current().readModel(bytes, rig), report);
    }

    /** The model its tables stand for, unpacked as the codec reads them back. */
    private static Model plain(ModelTables t, Rig rig, long seed) {
        float[] pivots = ModelTables.followPivots(rig);
        int[] follow = t.cornerFollow();
        float[] points = new float[follow.length * 3];
        for (int i = 0; i < points.length; i++) {
            points[i] = ModelTables.corner(pivots[follow[i / 3] * 3 + i % 3], t.cornerOffset()[i]);
        }
        int cubes = t.range().length;
        float[] uv = new float[cubes * 48];
        float[] normal = new float[cubes * 18];
        for (int c = 0; c < cubes; c++) {
            for (int face = 0; face < 6; face++) {
                // Only the faces the mask keeps carry UVs and a normal.
                if ((t.faceMask()[c] & 1 << face) == 0) continue;
                for (int k = 0; k < 8; k++) uv[(c * 6 + face) * 8 + k] = t.cubeUv()[(c * 6 + face) * 8 + k] / 65536f;
                for (int a = 0; a < 3; a++) normal[(c * 6 + face) * 3 + a] = t.cubeNormal()[(c * 6 + face) * 3 + a] / 32767f;
            }
        }
        return new Model(t.id(), t.rigHash(), t.mark(), seed, t.bones(), t.textureWidth(), t.textureHeight(),
                t.bounds(), t.extents(), follow, points, t.cubeCorner(), t.cubeFlags(), t.faceMask(), uv, normal,
                t.material(), t.range(), t.subdivision(), t.profiles(), t.materials());
    }

    /** Resolves {@code source} against its bases. */
    public static RigSource resolve(RigSource source, Function<String, RigSource> bases, CompileReport report) {
        return RigCompiler.resolve(source, bases, report);
    }

    /**
     * Carry a model from rig {@code from} to rig {@code to}: every cube is shifted by how far its bone's pivot moved between the two rigs.
     *
     * <p>A cube is left out, with a warning, when its bone is missing from either rig or one of its corners follows a bone {@code to} does not have.
     * A membrane is kept only if its dorsal anchor and all of its corners exist in {@code to}.
     */
    public static ModelSource derive(ModelSource model, RigSource from, RigSource to, String id, CompileReport report) {
        // Bones are matched by name; if a name appears twice, the later bone's pivot wins.
        Map<String, double[]> fromPivot = pivots(from);
        Map<String, double[]> toPivot = pivots(to);

        List<ModelSource.CubeSource> cubes = new ArrayList<>();
        int dropped = 0;
        for (ModelSource.CubeSource c : model.cubes()) {
            double[] a = fromPivot.get(c.bone());
            double[] b = toPivot.get(c.bone());
            // A cube needs its bone in both rigs and every followed corner bone in the target rig.
            if (a == null || b == null || !follows(c, toPivot)) {
                dropped++;
                continue;
            }
            // Example: a pivot that moves from (0,12,0) to (0,14,2) gives a shift of (0,2,2), so
            // an origin of (-2,10,-2) becomes (-2,12,0).
            double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
            // Only origin and pivot move. Size, rotation, UV and corner data are carried over
            // unchanged.
            cubes.add(new ModelSource.CubeSource(
                    c.bone(), shift(c.origin(), dx, dy, dz), c.size(), shift(c.pivot(), dx, dy, dz),
                    c.rotation(), c.inflate(), c.mirror(), c.uv(), c.material(), c.corners(), c.subdivision()));
        }
        // One warning covers all dropped cubes rather than one warning per cube.
        if (dropped > 0) {
            report.warn(dropped + " cubes are on bones " + to.id() + " does not have: left out");
        }

        List<ModelSource.MembraneSource> membranes = new ArrayList<>();
        for (ModelSource.MembraneSource m : model.membranes()) {
            // Membranes are checked only against the target rig and are kept as they are, without
            // any shift.
            boolean whole = toPivot.containsKey(m.dorsalAnchor());
            for (String corner : m.corners()) {
                whole &= toPivot.containsKey(corner);
            }
            if (whole) {
                membranes.add(m);
            } else {
                report.warn("the membrane on " + m.corners()[0] + " spans a bone " + to.id() + " does not have: left out");
            }
        }

        // The cube and membrane lists become unmodifiable, while materials are passed through as
        // given.
        return new ModelSource(id, to.id(), model.textureWidth(), model.textureHeight(),
                List.copyOf(cubes), List.copyOf(membranes), model.materials());
    }

    /** False when any of the cube's corners follows a bone missing from {@code bones}. */
    private static boolean follows(ModelSource.CubeSource c, Map<String, double[]> bones) {
        // A cube without corner data has nothing to check.
        if (c.corners() == null) {
            return true;
        }
        for (ModelSource.CornerSource corner : c.corners()) {
            // Null corners and corners that follow no bone never cause a drop.
            if (corner != null && corner.follow() != null && !bones.containsKey(corner.follow().bone())) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, double[]> pivots(RigSource rig) {
        Map<String, double[]> out = new HashMap<>();
        for (RigSource.BoneSource b : rig.bones()) {
            out.put(b.name(), b.pivot());
        }
        return out;
    }

    private static double[] shift(double[] v, double dx, double dy, double dz) {
        // Returns a new array, so the source cube's arrays are left untouched.
        return new double[]{v[0] + dx, v[1] + dy, v[2] + dz};
    }

    /** Reads the mark stamped into a compiled model (see {@link Model#mark()}). */
    public static int readMark(Model model, Rig rig) {
        // Uses the seed stored in the model, so the caller does not have to supply it.
        return ModelCompiler.readMark(model, rig, model.seed());
    }
}
