package net.lannefen.liberanimalium.render;

import java.util.IdentityHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.RigCube;
import net.lannefen.liberanimalium.anim.core.rig.RigQuad;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One {@link RigCube} as a small quad mesh, with up to {@link #MAX_QUADS} quads.
 *
 * <p>Positions, normals and UVs are baked once per cube and cached. Per frame,
 * {@link #transform} poses them into a caller-supplied output array.
 */
public final class CubeMesh {

    public static final int OUT_PER_QUAD = 15; // 3 normal + 12 position
    public static final int MAX_QUADS = 6;

    private final int quads;    // number of non-null quads
    private final float[] pos;  // baked positions (3 per vertex, 4 vertices per quad)
    private final float[] nrm;  // baked normals (3 per quad)
    private final float[] uv;   // interleaved (u,v), per vertex (2 per vertex, 4 per quad)

    // Per-axis winding-flip flags, from {@link #bake}. Set from the cube's size
    // only; {@link #transform} reads these.
    private final boolean flipX, flipY, flipZ;

    // One mesh per RigCube, built on first use and kept until invalidate().
    private static final Map<RigCube, CubeMesh> CACHE = new IdentityHashMap<>();
    /**
     * Shared by bounds and transform, so its value only holds within one call.
     */
    private static final Vector3f SCRATCH = new Vector3f();

    private CubeMesh(int quads, float[] pos, float[] nrm, float[] uv,
                     boolean flipX, boolean flipY, boolean flipZ) {
        this.quads = quads;
        this.pos = pos;
        this.nrm = nrm;
        this.uv = uv;
        this.flipX = flipX;
        this.flipY = flipY;
        this.flipZ = flipZ;
    }

    /** The cached mesh for a cube, baking it on first use. */
    public static CubeMesh of(RigCube cube) {
        // Keyed by identity, so an equal but distinct RigCube bakes its own mesh.
        CubeMesh mesh = CACHE.get(cube);
        if (mesh == null) {
            mesh = bake(cube);
            CACHE.put(cube, mesh);
        }
        return mesh;
    }

    /**
     * The average of this cube's baked vertex positions, written into
     * {@code dest}; zero when the cube has no quads.
     */
    Vector3f centre(Vector3f dest) {
        dest.zero();
        // Every quad contributes its own four corners, so a corner shared by three faces is
        // counted three times.
        int vertices = quads * 4;
        if (vertices == 0) return dest;
        for (int i = 0; i < vertices; i++) {
            dest.add(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]);
        }
        return dest.div(vertices);
    }

    /**
     * Grows {@code min}/{@code max} to include this cube's baked vertex positions.
     */
    public void bounds(Vector3f min, Vector3f max) {
        // With no quads this adds nothing, and min and max come back as passed in.
        int n = quads * 4;
        for (int i = 0; i < n; i++) {
            min.min(SCRATCH.set(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]));
            max.max(SCRATCH);
        }
    }

    /** Drops every cached mesh. */
    public static void invalidate() {
        CACHE.clear();
    }

    /** How many cube meshes are cached. */
    public static int cached() {
        return CACHE.size();
    }

    static CubeMesh bake(RigCube cube) {
        // Pivot in blocks (model units are sixteenths).
        float px = cube.pivotX() / 16f, py = cube.pivotY() / 16f, pz = cube.pivotZ() / 16f;
        float rx = cube.rotX(), ry = cube.rotY(), rz = cube.rotZ();
        // Rotate the cube's corners about its pivot, Z then Y then X; the
        // normals get the same rotation without the translation.
        Matrix4f local = new Matrix4f().translate(px, py, pz);
        Matrix3f rot = new Matrix3f();
        // The matrix ends up as T·Rz·Ry·Rx·T⁻¹, so a corner is turned about X first, then Y, then
        // Z. rot takes the same calls in the same order, so normals stay in step with positions.
        // Zero angles are skipped.
        if (rz != 0f) { local.rotateZ(rz); rot.rotateZ(rz); }
        if (ry != 0f) { local.rotateY(ry); rot.rotateY(ry); }
        if (rx != 0f) { local.rotateX(rx); rot.rotateX(rx); }
        local.translate(-px, -py, -pz);

        int count = 0;
        for (RigQuad quad : cube.quads()) {
            if (quad != null) {
                count++;
            }
        }
        // Sized from the non-null quads only: five quads give 60 position, 15 normal and 40 UV
        // floats.
        float[] pos = new float[count * 12];
        float[] nrm = new float[count * 3];
        float[] uv = new float[count * 8];
        Vector3f v = new Vector3f();
        int q = 0;
        for (RigQuad quad : cube.quads()) {
            if (quad == null) {
                continue;
            }
            v.set(quad.normalX(), quad.normalY(), quad.normalZ());
            rot.transform(v);
            nrm[q * 3] = v.x;
            nrm[q * 3 + 1] = v.y;
            nrm[q * 3 + 2] = v.z;
            float[] corners = quad.positions();
            for (int i = 0; i < 4; i++) {
                local.transformPosition(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2], v);
                int at = (q * 4 + i) * 3;
                pos[at] = v.x;
                pos[at + 1] = v.y;
                pos[at + 2] = v.z;
                int t = (q * 4 + i) * 2;
                uv[t] = quad.uvs()[i * 2];
                uv[t + 1] = quad.uvs()[i * 2 + 1];
            }
            q++;
        }

        // Winding-flip flags: a cube with zero size on an axis is flat, so its
        // normal components on the other two axes are kept non-negative in
        // transform.
        boolean flipX = cube.sizeY() == 0 || cube.sizeZ() == 0;
        boolean flipY = cube.sizeX() == 0 || cube.sizeZ() == 0;
        boolean flipZ = cube.sizeX() == 0 || cube.sizeY() == 0;
        return new CubeMesh(count, pos, nrm, uv, flipX, flipY, flipZ);
    }

    /**
     * The point a bone's cubes extend toward: the volume-weighted centre of its
     * cubes reflected through the bone's pivot. Null when the bone has no cubes
     * or that point coincides with the pivot.
     */
    public static Vector3f farEnd(Bone bone) {
        float x = 0, y = 0, z = 0, mass = 0;
        Vector3f centre = new Vector3f();
        for (RigCube cube : bone.getCubes()) {
            // Volume is computed in double. The 1.0e-3 floor lets a flat cube still count, so mass
            // is zero only when the bone has no cubes. A 2×4×1 cube weighs 8 and a 4×4×0 cube
            // weighs 0.001.
            float w = (float) Math.max(1.0e-3,
                cube.sizeX() * (double) cube.sizeY() * cube.sizeZ());
            of(cube).centre(centre);
            x += centre.x * w;
            y += centre.y * w;
            z += centre.z * w;
            mass += w;
        }
        if (mass <= 0f) return null;
        float px = bone.getPivotX() / 16f, py = bone.getPivotY() / 16f, pz = bone.getPivotZ() / 16f;
        // The centre is reflected through the pivot: far = 2·centre − pivot. Centre (0, 1, 0) and
        // pivot (0, 0.5, 0) give (0, 1.5, 0).
        Vector3f far = new Vector3f(2 * x / mass - px, 2 * y / mass - py, 2 * z / mass - pz);
        return far.distanceSquared(px, py, pz) < 1.0e-6f ? null : far;
    }

    /**
     * Poses this cube's geometry through {@code pose} and {@code normal} and
     * writes {@link #OUT_PER_QUAD} floats per quad into {@code out} (normal,
     * then four positions). Returns the number of quads written.
     */
    public int transform(Matrix4f pose, Matrix3f normal, float[] out) {
        Vector3f s = SCRATCH;
        int o = 0;
        // out needs room for quads × 15 floats, for example 90 for six quads. Each quad's block
        // starts at q × 15.
        for (int q = 0; q < quads; q++, o += OUT_PER_QUAD) {
            s.set(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2]);
            normal.transform(s);
            float nx = s.x, ny = s.y, nz = s.z;
            // On flipped axes a negative normal component is negated.
            if (nx < 0f && flipX) nx = -nx;
            if (ny < 0f && flipY) ny = -ny;
            if (nz < 0f && flipZ) nz = -nz;
            out[o] = nx; out[o + 1] = ny; out[o + 2] = nz;
            for (int i = 0; i < 4; i++) {
                int p = (q * 4 + i) * 3;
                pose.transformPosition(pos[p], pos[p + 1], pos[p + 2], s);
                int d = o + 3 + i * 3;
                out[d] = s.x; out[d + 1] = s.y; out[d + 2] = s.z;
            }
        }
        return quads;
    }

    /** Per-vertex (u,v), interleaved. */
    public float[] uv() {
        return uv;
    }

    /**
     * Baked vertex positions. Never mutate the returned array.
     */
    public float[] positions() {
        return pos;
    }

    /** Baked face normals. Never mutate the returned array. */
    public float[] normals() {
        return nrm;
    }

    /**
     * Per-axis winding-flip bits: X=1, Y=2, Z=4.
     */
    public byte flipFlags() {
        // For example, flipX with flipZ gives 5.
        return (byte) ((flipX ? 1 : 0) | (flipY ? 2 : 0) | (flipZ ? 4 : 0));
    }

    public int quads() {
        return quads;
    }
}
