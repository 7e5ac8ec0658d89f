package net.lannefen.liberanimalium.anim.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.model.codec.ModelTables;
import net.lannefen.liberanimalium.anim.core.model.codec.SplitMix;
import net.lannefen.liberanimalium.anim.core.model.membrane.MembranePanel;
import net.lannefen.liberanimalium.anim.core.model.membrane.MembraneSeams;
import net.lannefen.liberanimalium.anim.core.model.source.ModelSource;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.RigCube;
import net.lannefen.liberanimalium.anim.core.rig.RigCubes;
import net.lannefen.liberanimalium.anim.core.rig.RigHelper;
import net.lannefen.liberanimalium.anim.core.rig.RigQuad;
import net.lannefen.liberanimalium.anim.core.rig.RigReader;
import net.lannefen.liberanimalium.anim.core.rig.RigSocket;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Compiles a source model against its rig into the tables the screen reads: the corner welds,
 * the draw order, the mark, and the encode itself.
 */
final class ModelCompiler {

    private ModelCompiler() {}

    /**
     * Compiles a source model to its tables against its rig.
     *
     * @param source the source
     * @param rig the linked rig
     * @param seed the key's seed
     * @param mark this asset's mark
     * @param report the build report
     * @return the tables
     */
    static ModelTables tables(ModelSource source, Rig rig, long seed, int mark, CompileReport report) {
        int textureWidth = source.textureWidth();
        int textureHeight = source.textureHeight();
        // A missing texture size is reported but the build goes on, so later errors for the same
        // model still reach the report.
        if (textureWidth <= 0 || textureHeight <= 0) {
            report.error("the model has no texture size");
        }
        // Every cube on a known bone is baked; a cube on an unknown bone is reported and skipped.
        List<Work> works = new ArrayList<>();
        // This is filled before cube() runs, so a cube that turns out to draw no face still counts
        // toward its bone's extents.
        Map<Integer, List<RigCube>> baked = new HashMap<>();
        for (int i = 0; i < source.cubes().size(); i++) {
            ModelSource.CubeSource cube = source.cubes().get(i);
            int bone = rig.indexOf(cube.bone());
            if (bone < 0) {
                report.error("cube " + i + " is on " + cube.bone() + ", not a bone of the rig");
                continue;
            }
            RigCube placed = RigReader.bake(
                    cube.origin(), cube.size(), cube.pivot(), cube.rotation(), cube.inflate(), cube.mirror(),
                    cube.uv(), null, textureWidth, textureHeight);
            baked.computeIfAbsent(bone, k -> new ArrayList<>()).add(placed);
            Work work = cube(cube, placed, bone, rig, i, report);
            if (work != null) {
                works.add(work);
            }
        }

        // Membranes are cubes with two layers, and they sort with everything else.
        List<Model.Profile> profiles = new ArrayList<>();
        // Membrane works are appended after all cubes and take range 3, so the sort below places
        // them last.
        membranes(source, rig, works, profiles, report);

        float[] extents = extents(rig, baked);

        // A seeded order splits ties between cubes of the same range and size, so a build repeats.
        for (int i = 0; i < works.size(); i++) {
            // The tie key comes from each work's position before the sort, so the same seed and
            // the same source always give the same order.
            works.get(i).order = SplitMix.next(seed, i);
        }
        // Rigid cubes come first, then stretched, subdivided and membranes; within a range the
        // larger cube comes first.
        works.sort((left, right) -> {
            if (left.range != right.range) {
                return Integer.compare(left.range, right.range);
            }
            if (left.size != right.size) {
                return Float.compare(right.size, left.size);
            }
            return Long.compare(left.order, right.order);
        });

        float[] pivots = ModelTables.followPivots(rig);
        // List.of keys compare by value, so two corners with the same follow ordinal and the same
        // quantized offset share one welded corner.
        Map<List<Integer>, Integer> welded = new HashMap<>();
        List<int[]> corners = new ArrayList<>();
        // The welded corner of every authored corner, so a cube finds its own without searching.
        int[] cubeCorner = new int[works.size() * 8];
        for (int c = 0; c < works.size(); c++) {
            Work work = works.get(c);
            for (int k = 0; k < 8; k++) {
                int follow = work.follow[k];
                // Offsets are measured from the follow target's pivot and quantized, so welding
                // matches on the quantized grid, not on raw floats.
                int qx = ModelTables.corner(work.points[k * 3] - pivots[follow * 3]);
                int qy = ModelTables.corner(work.points[k * 3 + 1] - pivots[follow * 3 + 1]);
                int qz = ModelTables.corner(work.points[k * 3 + 2] - pivots[follow * 3 + 2]);
                List<Integer> key = List.of(follow, qx, qy, qz);
                Integer at = welded.get(key);
                if (at == null) {
                    at = corners.size();
                    welded.put(key, at);
                    corners.add(new int[]{follow, qx, qy, qz});
                }
                cubeCorner[c * 8 + k] = at;
            }
        }

        // Marking must come after welding, so the keys were built from unmarked offsets, and
        // before the tables below copy the offsets; it touches only the low bit of x.
        markCorners(corners, seed, mark);

        // The corner tables and their bounds.
        int cornerCount = corners.size();
        int[] cornerFollow = new int[cornerCount];
        int[] cornerOffset = new int[cornerCount * 3];
        float[] cornerBounds = {
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
        };
        for (int i = 0; i < cornerCount; i++) {
            int[] corner = corners.get(i);
            cornerFollow[i] = corner[0];
            for (int axis = 0; axis < 3; axis++) {
                cornerOffset[i * 3 + axis] = corner[1 + axis];
                // Bounds are taken from the marked, quantized positions, which is what a reader
                // rebuilds.
                float point = ModelTables.corner(pivots[corner[0] * 3 + axis], corner[1 + axis]);
                cornerBounds[axis] = Math.min(cornerBounds[axis], point);
                cornerBounds[3 + axis] = Math.max(cornerBounds[3 + axis], point);
            }
        }
        // With no corners the MAX_VALUE sentinels would remain, so the bounds fall back to zero.
        if (cornerCount == 0) {
            Arrays.fill(cornerBounds, 0f);
        }

        // Encode.
        int count = works.size();
        byte[] flags = new byte[count];
        byte[] mask = new byte[count];
        byte[] material = new byte[count];
        byte[] range = new byte[count];
        byte[] subdivision = new byte[count];
        // Each cube takes forty-eight uv values (six faces, four corners, u and v) and eighteen
        // normal values (six faces, x, y and z).
        int[] uv = new int[count * 48];
        short[] normal = new short[count * 18];
        // There is one counter for each range value, 0 to 3.
        int[] ranges = new int[4];
        Model.Profile[] profileOf = new Model.Profile[profiles.size()];
        for (int c = 0; c < count; c++) {
            Work work = works.get(c);
            flags[c] = (byte) work.flags;
            mask[c] = (byte) work.mask;
            material[c] = (byte) work.material;
            range[c] = (byte) work.range;
            subdivision[c] = (byte) work.subdivision;
            for (int i = 0; i < 48; i++) {
                uv[c * 48 + i] = ModelTables.uv(work.uv[i]);
            }
            for (int i = 0; i < 18; i++) {
                normal[c * 18 + i] = ModelTables.normal(work.normal[i]);
            }
            ranges[work.range]++;
            if (work.profile >= 0) {
                Model.Profile profile = profiles.get(work.profile);
                // The profile points at the cube's index after the sort.
                profileOf[work.profile] = new Model.Profile(
                        c, profile.anchor(), profile.dorsalX(), profile.dorsalY(), profile.dorsalZ(),
                        profile.creasePeak(), profile.uStart(), profile.uEnd(), profile.pinU0(), profile.pinU1(),
                        profile.peakScale(), profile.foldRef(), profile.restRatio(), profile.edgeExtension(),
                        profile.phase());
            }
        }

        List<Model.Material> materials = new ArrayList<>();
        for (ModelSource.MaterialSource m : source.materials()) {
            materials.add(new Model.Material(m.kind(), m.textureSlot(), m.tintSlot()));
        }
        if (materials.isEmpty()) {
            // An empty list gets one default material, so material 0 always resolves.
            materials.add(new Model.Material(0, 0, 0));
        }
        for (int c = 0; c < count; c++) {
            // An out-of-range index is only reported; the tables are still built.
            if (material[c] >= materials.size()) {
                report.error("a cube draws with material " + material[c] + " of " + materials.size());
            }
        }

        report.count("cubes", count);
        report.count("rigid", ranges[0]);
        report.count("stretched", ranges[1]);
        report.count("subdivided", ranges[2]);
        report.count("membranes", ranges[3]);
        report.count("corners", cornerCount);

        return new ModelTables(
                source.id(), rig.hash(), mark, rig.size(), textureWidth, textureHeight, cornerBounds, extents,
                cornerFollow, cornerOffset, cubeCorner, flags, mask, uv, normal, material, range, subdivision,
                profileOf, materials.toArray(new Model.Material[0]));
    }

    /** One cube's tables, until the sort places it. */
    private static final class Work {
        int range;
        float size;
        long order;
        final float[] points = new float[24];
        final int[] follow = new int[8];
        int mask;
        int flags;
        int material;
        int subdivision = 1;
        final float[] uv = new float[48];
        final float[] normal = new float[18];
        int profile = -1;
    }

    /**
     * Encodes one cube.
     *
     * @return the cube, or null if it draws no face and never enters the sort
     */
    private static Work cube(ModelSource.CubeSource cube, RigCube baked, int bone, Rig rig, int index,
                             CompileReport report) {
        Work work = new Work();
        work.material = cube.material();
        // A subdivision below 1 counts as 1.
        work.subdivision = Math.max(1, cube.subdivision());
        boolean box = cube.uv().box();
        // Flags: 1 mirrored, 2 box uv, 4/8/16 flat on x/y/z.
        work.flags = (cube.mirror() ? 1 : 0)
                | (box ? 2 : 0)
                | (baked.sizeX() == 0f ? 4 : 0)
                | (baked.sizeY() == 0f ? 8 : 0)
                | (baked.sizeZ() == 0f ? 16 : 0);

        // Rest corners in blocks, x mirrored, grown by the inflate.
        double x1 = -(cube.origin()[0] + cube.size()[0]) / 16.0;
        double y1 = cube.origin()[1] / 16.0;
        double z1 = cube.origin()[2] / 16.0;
        // For origin x 2 and size 4, x1 is -6/16 = -0.375 and x2 is -0.125, so the box keeps its
        // width but lies negated in x.
        double x2 = x1 + cube.size()[0] * 0.0625;
        double y2 = y1 + cube.size()[1] * 0.0625;
        double z2 = z1 + cube.size()[2] * 0.0625;
        double inflate = cube.inflate();
        // The inflate is added as given, not divided by 16 like origin and size.
        double lx1 = x1 - inflate, ly1 = y1 - inflate, lz1 = z1 - inflate;
        double lx2 = x2 + inflate, ly2 = y2 + inflate, lz2 = z2 + inflate;
        Matrix4f place = RigCubes.turn(baked);
        boolean cuts = false;
        Vector3f corner = new Vector3f();
        // Bit 0 of k picks the high x, bit 1 the high y and bit 2 the high z.
        for (int k = 0; k < 8; k++) {
            corner.set(
                    (float) ((k & 1) != 0 ? lx2 : lx1),
                    (float) ((k & 2) != 0 ? ly2 : ly1),
                    (float) ((k & 4) != 0 ? lz2 : lz1));
            work.follow[k] = bone;
            // Authored corners are read at k ^ 1, which swaps the x end to match the negated x
            // above; the offset's x is negated for the same reason.
            ModelSource.CornerSource given = cube.corners() == null ? null : cube.corners()[k ^ 1];
            if (given != null) {
                if (given.offset() != null) {
                    double[] o = given.offset();
                    // Only a nonzero offset counts as a cut; a changed follow target alone keeps
                    // the authored normals.
                    cuts |= o[0] != 0 || o[1] != 0 || o[2] != 0;
                    corner.add((float) (-o[0] / 16.0), (float) (o[1] / 16.0), (float) (o[2] / 16.0));
                }
                if (given.follow() != null) {
                    // An unresolved target is reported inside follow(), and the corner stays on
                    // the cube's own bone.
                    int follow = follow(given.follow(), rig, report, "cube " + index);
                    if (follow >= 0) {
                        work.follow[k] = follow;
                    }
                }
            }
            // Offsets are added before placing, so they turn and move with the cube.
            place.transformPosition(corner);
            work.points[k * 3] = corner.x;
            work.points[k * 3 + 1] = corner.y;
            work.points[k * 3 + 2] = corner.z;
        }
        // Range: 2 subdivided, else 1 if any corner follows another bone, else 0 rigid.
        boolean stretched = false;
        for (int k = 0; k < 8; k++) {
            stretched |= work.follow[k] != bone;
        }
        // A subdivision above 1 gives range 2 even when corners also follow other bones.
        work.range = work.subdivision > 1 ? 2
                : stretched ? 1 : 0;

        // Faces: a cube whose corners were not moved keeps its authored normals; a moved one takes
        // them re-derived from where its corners sit.
        Matrix3f rotation = new Matrix3f();
        // JOML post-multiplies, giving Z·Y·X, so a normal turns about x first, then y, then z.
        if (baked.rotZ() != 0f) {
            rotation.rotateZ(baked.rotZ());
        }
        if (baked.rotY() != 0f) {
            rotation.rotateY(baked.rotY());
        }
        if (baked.rotX() != 0f) {
            rotation.rotateX(baked.rotX());
        }
        RigQuad[] quads = baked.quads();
        for (int face = 0; face < 6; face++) {
            RigQuad quad = quads[face];
            if (quad == null) {
                continue;
            }
            // Bit n of the mask marks face n as drawn; a null quad leaves its uv and normal values
            // at zero.
            work.mask |= 1 << face;
            for (int i = 0; i < 8; i++) {
                float value = quad.uvs()[i];
                work.uv[face * 8 + i] = value;
                // The 1e-4 tolerance lets values on the image edge pass; each stray value warns
                // again, up to eight times per face.
                if (value < -1e-4f || value > 1f + 1e-4f) {
                    report.warn("cube " + index + " on " + cube.bone() + " reads its texture outside the image");
                }
            }
            Vector3f normal = rotation.transform(new Vector3f(quad.normalX(), quad.normalY(), quad.normalZ()));
            if (cuts) {
                Vector3f shaped = faceNormal(work, RigReader.faceCorners(face, cube.mirror(), box));
                // A squared length under 1e-12 means the four corners are collinear or coincide,
                // and the authored normal is kept.
                if (shaped.lengthSquared() < 1e-12f) {
                    report.warn("cube " + index + " on " + cube.bone() + ": a moved face folds to a line");
                } else {
                    // A normal against the authored one means the face turned inside out.
                    if (shaped.dot(normal) < 0f) {
                        report.warn("cube " + index + " on " + cube.bone() + ": a face folds inside out at rest");
                    }
                    // The shaped normal replaces the authored one even when it points against it.
                    normal = shaped.normalize();
                }
            }
            work.normal[face * 3] = normal.x;
            work.normal[face * 3 + 1] = normal.y;
            work.normal[face * 3 + 2] = normal.z;
        }
        if (work.mask == 0) {
            report.warn("cube " + index + " on " + cube.bone() + " draws no face");
            return null;
        }
        float dx = 0f, dy = 0f, dz = 0f;
        // Each axis spread is the distance to the farthest corner from corner 0, not from the box
        // center.
        for (int k = 1; k < 8; k++) {
            dx = Math.max(dx, Math.abs(work.points[k * 3] - work.points[0]));
            dy = Math.max(dy, Math.abs(work.points[k * 3 + 1] - work.points[1]));
            dz = Math.max(dz, Math.abs(work.points[k * 3 + 2] - work.points[2]));
        }
        // This is the squared spread, rounded to six decimals so float noise cannot split cubes
        // that tie; spreads of 1, 0.5 and 0.25 give 1.3125.
        work.size = Math.round((dx * dx + dy * dy + dz * dz) * 1e6f) / 1e6f;
        return work;
    }

    /**
     * Newell's normal of a face from its four corners, in the given order; not normalized.
     */
    private static Vector3f faceNormal(Work work, int[] corners) {
        Vector3f normal = new Vector3f();
        for (int i = 0; i < 4; i++) {
            int c = corners[i] * 3;
            int n = corners[(i + 1) % 4] * 3;
            float ax = work.points[c], ay = work.points[c + 1], az = work.points[c + 2];
            float bx = work.points[n], by = work.points[n + 1], bz = work.points[n + 2];
            // The summed terms give a vector whose length is twice the face's area, pointing by
            // the right-hand rule over the given corner order.
            normal.x += (ay - by) * (az + bz);
            normal.y += (az - bz) * (ax + bx);
            normal.z += (ax - bx) * (ay + by);
        }
        return normal;
    }

    /**
     * Resolves a corner's follow target to an ordinal: a bone's own, or a helper's, past the
     * bones.
     *
     * @return the ordinal, or {@code -1} if the name resolves to nothing
     */
    private static int follow(ModelSource.Follow follow, Rig rig, CompileReport report, String what) {
        // A bone name wins over a socket of the same name.
        int bone = rig.indexOf(follow.bone());
        // A socket name without a helper follows the bone the socket sits on.
        int socket = bone < 0 ? rig.socketIndex(follow.bone()) : -1;
        // A socket named together with a helper resolves to no bone and is reported below.
        if (socket >= 0 && follow.helper() == -1) {
            return rig.sockets().get(socket).bone();
        }
        if (bone < 0) {
            report.error(what + " has a corner that follows " + follow.bone() + ", not a bone of the rig");
            return -1;
        }
        if (follow.helper() == -1) {
            return bone;
        }
        for (int h = 0; h < rig.helpers().size(); h++) {
            RigHelper helper = rig.helpers().get(h);
            if (helper.bone() == bone && helper.kind() == follow.helper()) {
                // Helper ordinals start right after the bones, so the rig's first helper is
                // rig.size().
                return rig.size() + h;
            }
        }
        report.error(what + " has a corner that follows a helper " + follow.bone() + " does not have");
        return -1;
    }

    /**
     * Compiles the membranes: each one a two-layer work with its profile, pinned at the seams
     * measured over all of them at rest.
     */
    private static void membranes(ModelSource source, Rig rig, List<Work> works,
                                  List<Model.Profile> profiles, CompileReport report) {
        // Only membranes whose corners and anchor all resolve enter the seams.
        List<ModelSource.MembraneSource> lines = new ArrayList<>();
        List<MembranePanel> panels = new ArrayList<>();
        for (ModelSource.MembraneSource m : source.membranes()) {
            // A membrane needs exactly four corners; any other count is rejected the same way as
            // an unknown name.
            boolean known = m.corners().length == 4;
            for (String c : m.corners()) {
                known &= point(rig, c) != null;
            }
            if (!known) {
                report.error("a membrane on " + String.join(", ", m.corners()) + " names a bone the rig lacks");
                continue;
            }
            if (m.dorsalAnchor() == null || point(rig, m.dorsalAnchor()) == null) {
                report.error("the membrane on " + m.corners()[0] + " has no anchor");
                continue;
            }
            lines.add(m);
            // The panels and lines lists grow together, so index i of the pins below belongs to
            // lines.get(i).
            panels.add(new MembranePanel(
                    m.corners(), m.uvTop(), m.uvBottom(), m.dorsal(), m.restRatio(), m.foldRef(), false,
                    m.dorsalAnchor(), m.creasePeak(), m.uStart(), m.uEnd()));
        }
        // Rest position of every bone pivot and socket, in blocks.
        Map<String, Vector3fc> rest = new HashMap<>();
        for (RigBone bone : rig.bones()) {
            rest.put(bone.name(), new Vector3f(bone.pivotX() / 16f, bone.pivotY() / 16f, bone.pivotZ() / 16f));
        }
        for (RigSocket socket : rig.sockets()) {
            // putIfAbsent keeps a bone pivot over a socket of the same name, matching point().
            rest.putIfAbsent(socket.name(), new Vector3f(
                    socket.positionX() / 16f, socket.positionY() / 16f, socket.positionZ() / 16f));
        }
        MembraneSeams.Pins pins = MembraneSeams.of(panels, rest::get);
        for (int i = 0; i < lines.size(); i++) {
            ModelSource.MembraneSource m = lines.get(i);
            Work work = new Work();
            work.range = 3;
            work.material = m.material();
            // Every membrane is subdivided 35 times, whatever its source says.
            work.subdivision = 35;
            // Faces 4 and 5.
            work.mask = 48;
            for (int k = 0; k < 4; k++) {
                Point point = point(rig, m.corners()[k]);
                double[] given = m.offsets() == null ? null : m.offsets()[k];
                // Offsets follow the same rule as cube corners: sixteenths, with x negated.
                float px = point.x + (given == null ? 0f : (float) (-given[0] / 16.0));
                float py = point.y + (given == null ? 0f : (float) (given[1] / 16.0));
                float pz = point.z + (given == null ? 0f : (float) (given[2] / 16.0));
                // Both layers share the corner.
                for (int slot : new int[]{k, 4 + k}) {
                    work.follow[slot] = point.bone;
                    work.points[slot * 3] = px;
                    work.points[slot * 3 + 1] = py;
                    work.points[slot * 3 + 2] = pz;
                }
                // Faces 4 and 5 start at 32 and 40, with eight uv values per face, as in cube().
                work.uv[32 + k * 2] = m.uvTop()[k][0];
                work.uv[32 + k * 2 + 1] = m.uvTop()[k][1];
                work.uv[40 + k * 2] = m.uvBottom()[k][0];
                work.uv[40 + k * 2 + 1] = m.uvBottom()[k][1];
            }
            // The fold reference points; an unknown name drops back to the corners.
            int[] foldRef = null;
            if (m.foldRef() != null) {
                foldRef = new int[3];
                for (int k = 0; k < 3; k++) {
                    Point point = point(rig, m.foldRef()[k]);
                    // Fold references use the point's reference ordinal, so a socket resolves to
                    // its own ref, not its bone.
                    foldRef[k] = point == null ? -1 : point.ref;
                    if (foldRef[k] < 0) {
                        report.warn("the membrane on " + m.corners()[0] + " measures its fold by " + m.foldRef()[k]
                                + ", not a bone of the rig: it uses its corners");
                        // One unknown name drops all three references, not only that one.
                        foldRef = null;
                        break;
                    }
                }
            }
            // The index is taken before the add, so it points at the profile added below.
            work.profile = profiles.size();
            boolean edgeExtension = m.edgeExtension();
            Point point = point(rig, m.dorsalAnchor());
            // A bone anchor has no turn, so the dorsal vector passes through unchanged; a socket's
            // rotation turns it.
            Vector3f dorsal = point.turn.transform(new Vector3f(m.dorsal()[0], m.dorsal()[1], m.dorsal()[2]));
            // The cube index stays -1 until the encode loop rewrites the profile with the sorted
            // position; String.hashCode is fixed by the language, so the phase repeats across
            // builds.
            profiles.add(new Model.Profile(
                    -1, point.bone, dorsal.x, dorsal.y, dorsal.z,
                    m.creasePeak(), m.uStart(), m.uEnd(), pins.u0()[i], pins.u1()[i], pins.scale()[i],
                    foldRef, m.restRatio(), edgeExtension, m.corners()[0].hashCode()));
            works.add(work);
        }
    }

    /**
     * A named point: a bone's pivot or a socket, with the bone it follows, its reference ordinal,
     * its rest position in blocks and its turn.
     */
    private record Point(int bone, int ref, float x, float y, float z, Quaternionf turn) {}

    /** The turn of a bone's pivot: none. */
    private static final Quaternionf NO_TURN = new Quaternionf();

    /** Salt of the seeded march that picks the marked corners. */
    private static final long MARK_SALT = 0x6d61726b5f6d6f64L;

    /** Where a name is (bone or socket), or null if the rig has no such name. */
    private static Point point(Rig rig, String name) {
        if (name == null) {
            return null;
        }
        int bone = rig.indexOf(name);
        if (bone >= 0) {
            RigBone rigBone = rig.bone(bone);
            return new Point(bone, bone, rigBone.pivotX() / 16f, rigBone.pivotY() / 16f, rigBone.pivotZ() / 16f, NO_TURN);
        }
        int socket = rig.socketIndex(name);
        if (socket < 0) {
            return null;
        }
        RigSocket sock = rig.sockets().get(socket);
        // A socket gives the bone it sits on as the follow target and its own ordinal as the
        // reference.
        return new Point(sock.bone(), rig.socketRef(socket),
                sock.positionX() / 16f, sock.positionY() / 16f, sock.positionZ() / 16f,
                new Quaternionf(sock.rotationX(), sock.rotationY(), sock.rotationZ(), sock.rotationW()));
    }

    /**
     * Per-bone bounds of the baked cubes (min, max) and the bone's far end, nine floats a bone,
     * NaN where a bone has none.
     */
    private static float[] extents(Rig rig, Map<Integer, List<RigCube>> baked) {
        float[] extents = new float[rig.size() * 9];
        Arrays.fill(extents, Float.NaN);
        Vector3f lo = new Vector3f();
        Vector3f hi = new Vector3f();
        for (Map.Entry<Integer, List<RigCube>> e : baked.entrySet()) {
            RigBone bone = rig.bone(e.getKey());
            // The bounds are reset for each bone, so they never carry over from one bone to the
            // next.
            lo.set(Float.MAX_VALUE);
            hi.set(-Float.MAX_VALUE);
            for (RigCube cube : e.getValue()) {
                RigCubes.bounds(cube, lo, hi);
            }
            int at = e.getKey() * 9;
            extents[at] = lo.x;
            extents[at + 1] = lo.y;
            extents[at + 2] = lo.z;
            extents[at + 3] = hi.x;
            extents[at + 4] = hi.y;
            extents[at + 5] = hi.z;
            // The far end of the bone carrying these cubes.
            RigBone nested = new RigBone(
                    bone.index(), bone.name(), bone.parent(), bone.pivotX(), bone.pivotY(), bone.pivotZ(),
                    bone.restX(), bone.restY(), bone.restZ(), e.getValue(), bone.children(), bone.helper());
            Vector3f end = RigCubes.farEnd(nested);
            // A null far end leaves the last three values NaN.
            if (end != null) {
                extents[at + 6] = end.x;
                extents[at + 7] = end.y;
                extents[at + 8] = end.z;
            }
        }
        return extents;
    }

    /** Writes the mark's bits into the low bit of the x offset of corners picked by a seeded march. */
    private static void markCorners(List<int[]> corners, long seed, int mark) {
        int count = corners.size();
        // At most 32 bits are written, one per corner; with fewer corners the high bits of the
        // mark are dropped.
        int bits = Math.min(32, count);
        boolean[] taken = new boolean[count];
        // The loop ends because bits never exceeds count, so enough distinct corners exist; a
        // repeated pick costs a probe but not a bit.
        for (int bit = 0, probe = 0; bit < bits; probe++) {
            // The unsigned remainder keeps the index in 0..count-1 for any hash; with count 0,
            // bits is 0 and no division happens.
            int at = (int) Long.remainderUnsigned(SplitMix.next(seed ^ MARK_SALT, probe), count);
            if (taken[at]) {
                continue;
            }
            taken[at] = true;
            int[] corner = corners.get(at);
            // This clears bit 0 of the quantized x offset and writes the mark bit there.
            corner[1] = (corner[1] & ~1) | ((mark >>> bit) & 1);
            bit++;
        }
    }

    /** Reads the mark back from a baked model, by the same march. */
    static int readMark(Model model, Rig rig, long seed) {
        float[] pivots = ModelTables.followPivots(rig);
        // Reading needs the same seed, corner count and corner order as the compile, or the march
        // picks other corners.
        int count = model.corners();
        int bits = Math.min(32, count);
        boolean[] taken = new boolean[count];
        int mark = 0;
        for (int bit = 0, probe = 0; bit < bits; probe++) {
            int at = (int) Long.remainderUnsigned(SplitMix.next(seed ^ MARK_SALT, probe), count);
            if (taken[at]) {
                continue;
            }
            taken[at] = true;
            // The offset is rebuilt from the point and the follow pivot with the same quantizer
            // the compile used.
            int q = ModelTables.corner(model.pointX(at) - pivots[model.follow(at) * 3]);
            mark |= (q & 1) << bit;
            bit++;
        }
        return mark;
    }
}
