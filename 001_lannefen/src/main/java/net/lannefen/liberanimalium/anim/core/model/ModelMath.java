package net.lannefen.liberanimalium.anim.core.model;

import net.lannefen.liberanimalium.anim.core.model.membrane.MembraneSeams;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.RigSocket;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * The maths of a {@link Model}, in one place: every corner is placed through the matrix
 * of the bone it follows.
 */
public final class ModelMath {
    private ModelMath() {}

    /** A corner point through the matrix of the bone it follows. */
    public static Vector3f corner(Model m, int c, Matrix4fc[] bones, Vector3f out) {
        // bones is indexed by the bone number that follow returns, so it must cover every bone a
        // corner follows.
        int p = m.follow(c);
        return bones[p].transformPosition(
            m.pointX(c), m.pointY(c), m.pointZ(c), out);
    }

    /** A face's four corners in fixed winding, into {@code out[0..3]}. */
    public static void face(Model m, int cube, int face, Matrix4fc[] bones, Vector3f[] out) {
        for (int k = 0; k < 4; k++) corner(m, m.faceCorner(cube, face, k), bones, out[k]);
    }

    /**
     * The draw corners of a membrane face: the cube's four corners, and, when the cube's
     * profile asks for it, corners 0 and 3 pushed EDGE_EXTENSION further out along the
     * edges they share with corners 1 and 2. {@link #bounds} keeps measuring the plain corners.
     */
    public static void membraneCorners(Model m, int cube, Matrix4fc[] bones, Vector3f[] out) {
        for (int k = 0; k < 4; k++) corner(m, m.cubeCorner(cube, k), bones, out[k]);
        int p = m.profileOf(cube);
        // A negative profile index means the cube has no profile, and its corners are left
        // unextended.
        if (p < 0 || !m.profiles()[p].edgeExtension()) return;
        // Pairs 0-1 and 3-2 are the extended ends.
        extend(out[0], out[1]);
        // Each call moves only its first argument, so corners 1 and 2 stay put and the 0-1 and 3-2
        // edges each grow by EDGE_EXTENSION.
        extend(out[3], out[2]);
    }

    private static void extend(Vector3f corner, Vector3f neighbour) {
        float ux = corner.x - neighbour.x;
        float uy = corner.y - neighbour.y;
        float uz = corner.z - neighbour.z;
        float length = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // Coincident corners give no direction, so the corner stays where it is instead of
        // dividing by zero.
        if (length * length <= 1e-9f) return;
        // The push has a fixed length whatever the edge length: corner (1,0,0) with its neighbour
        // at the origin moves to (1.09375,0,0).
        float f = EDGE_EXTENSION / length;
        corner.add(ux * f, uy * f, uz * f);
    }

    /** A preview point through its bone's matrix: a socket's position, or else the bone's
     *  pivot, each divided by 16. */
    public static Vector3f point(Rig r, Matrix4fc[] bones, int ref, Vector3f out) {
        // A ref that names a socket wins; otherwise ref is taken as a bone index into both r and
        // bones.
        RigSocket s = r.socketOf(ref);
        if (s != null)
            return bones[s.bone()].transformPosition(
                s.positionX() / 16f, s.positionY() / 16f, s.positionZ() / 16f, out);
        RigBone b = r.bone(ref);
        // Source units are divided by 16, so a pivot at 8 lands at 0.5.
        return bones[ref].transformPosition(b.pivotX() / 16f, b.pivotY() / 16f, b.pivotZ() / 16f, out);
    }

    public static String pointName(Rig r, int ref) {
        RigSocket s = r.socketOf(ref);
        return s != null ? s.name() : r.bone(ref).name();
    }

    /**
     * The dorsal direction: the profile's own dorsal turned by its anchor bone when it has
     * one and it is not zero, else the normal of the corners' winding, else straight up.
     */
    public static Vector3f dorsal(Model.Profile p, Matrix4fc[] bones,
                                    Vector3f p1, Vector3f p2, Vector3f p4, Vector3f out) {
        if (p.anchor() >= 0) {
            float ux = p.dorsalX(), uy = p.dorsalY(), uz = p.dorsalZ();
            bones[p.anchor()].transformDirection(ux, uy, uz, out);
            // A zero dorsal, or one the matrix shrinks to zero, falls through to the winding
            // normal, which overwrites out.
            if (out.lengthSquared() > 1e-9f) return out.normalize();
        }
        // out must not be p1, p2 or p4, because it is written here before p1 and p4 are read.
        out.set(p2).sub(p1);                    // e1 = p2 - p1
        // e1 is copied out because out is rewritten below while e1 is still being read.
        float x = out.x, y = out.y, z = out.z;
        float ex = p4.x - p1.x, ey = p4.y - p1.y, ez = p4.z - p1.z;  // e2 = p4 - p1
        out.set(y * ez - z * ey, z * ex - x * ez, x * ey - y * ex);  // e1 × e2
        // With p1 at the origin, p2 at (1,0,0) and p4 at (0,0,-1), the normal is (0,1,0); swapping
        // p2 and p4 flips it.
        return out.lengthSquared() > 1e-9f ? out.normalize() : out.set(0, 1, 0);
    }

    /**
     * A preview position on a membrane face: the bilinear point of the four corners, moved
     * along the dorsal by {@code lift} minus {@code height} times a shape that peaks midway
     * across v and tapers along u.
     *
     * @param corners the four draw corners of the face
     * @param dorsal  the dorsal as {@link #dorsal} reads it
     * @param height  how far the shape pulls back along the dorsal at its peak
     * @param lift    the offset along the dorsal of the whole patch
     * @param u       position along the face, 0..1
     * @param v       position across the face, 0..1
     */
    public static Vector3f membranePoint(Model.Profile p, Vector3f[] corners, Vector3f dorsal,
                                          float height, float lift, float u, float v,
                                          Vector3f out) {
        Vector3f p1 = corners[0], p2 = corners[1], p3 = corners[2], p4 = corners[3];
        // Bilinear patch: pair 0-1 at v = 0, pair 3-2 at v = 1.
        float bx = (p1.x * (1f - u) + p2.x * u) * (1f - v) + (p4.x * (1f - u) + p3.x * u) * v;
        float by = (p1.y * (1f - u) + p2.y * u) * (1f - v) + (p4.y * (1f - u) + p3.y * u) * v;
        float bz = (p1.z * (1f - u) + p2.z * u) * (1f - v) + (p4.z * (1f - u) + p3.z * u) * v;
        float span = p.uStart() + (p.uEnd() - p.uStart()) * u;     // the profile's own range along u
        // The crease peak picks which end of the span is high.
        float shape = p.creasePeak() == 1 ? span : 1f - span;
        shape *= MembraneSeams.pinned(p.pinU0(), p.pinU1(), u);
        // Zero at v = 0 and v = 1, one at v = 0.5.
        float fray = 1f - Math.abs(2f * v - 1f);
        float dome = fray * shape;
        // At v = 0 or v = 1 the point sits at lift along the dorsal. With lift 0, height 0.2 and
        // dome 1, it moves 0.2 against the dorsal.
        float drop = lift - height * dome;
        return out.set(bx + dorsal.x * drop, by + dorsal.y * drop, bz + dorsal.z * drop);
    }

    /** Fill {@code out[6]} with min xyz then max xyz over the corners. */
    public static void bounds(Model m, Matrix4fc[] bones, float[] out) {
        Vector3f p = new Vector3f();
        // A model with no corners leaves every min at Float.MAX_VALUE, above its max.
        out[0] = out[1] = out[2] = Float.MAX_VALUE;
        out[3] = out[4] = out[5] = -Float.MAX_VALUE;
        for (int c = 0; c < m.corners(); c++) {
            // Only plain corners are measured; the edge extension from membraneCorners is not
            // counted.
            corner(m, c, bones, p);
            out[0] = Math.min(out[0], p.x);  out[1] = Math.min(out[1], p.y);  out[2] = Math.min(out[2], p.z);
            out[3] = Math.max(out[3], p.x);  out[4] = Math.max(out[4], p.y);  out[5] = Math.max(out[5], p.z);
        }
    }

    public static final int MEMBRANE_U = 3;
    public static final int MEMBRANE_V = 2;

    /** How far each extended end of a membrane reaches past its corner. */
    public static final float EDGE_EXTENSION = 3f / 32f;
}
