package net.lannefen.liberanimalium.render;

import java.util.IdentityHashMap;
import java.util.Map;

import mod.azure.azurelib.common.cache.object.GeoCube;
import mod.azure.azurelib.common.cache.object.GeoQuad;
import mod.azure.azurelib.common.cache.object.GeoVertex;
import mod.azure.azurelib.common.model.AzBone;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A {@link GeoCube}'s quads baked once: the corners placed by the cube's own rotation about its
 * pivot, the normals rotated alike, and the texture coordinates copied, each packed into flat arrays.
 * {@link #transform} then applies a pose to the whole cube in one call.
 *
 * <p>Immutable and cached per {@code GeoCube} instance; {@link #invalidate} drops the cache.
 */
public final class CubeMesh {

    /** Floats per quad in {@link #transform}'s output: the normal, then four corners. */
    public static final int OUT_PER_QUAD = 15;

    /** The most quads a cube can have. */
    public static final int MAX_QUADS = 6;

    private final int quads;

    /** Placed positions, four corners per quad. */
    private final float[] pos;
    /** Quad normals rotated with the cube, one per quad. */
    private final float[] nrm;
    /** Per-corner texture coordinates, four per quad. */
    private final float[] uv;

    /** Set for a cube flat on another axis: a negative normal component on this axis is turned positive. */
    private final boolean flipX, flipY, flipZ;

    /**
     * Keyed by instance identity, so a distinct GeoCube instance gets its own bake even when it
     * equals a cached one.
     */
    private static final Map<GeoCube, CubeMesh> CACHE = new IdentityHashMap<>();

    private CubeMesh(int quads, float[] pos, float[] nrm, float[] uv, boolean flipX, boolean flipY, boolean flipZ) {
        this.quads = quads;
        this.pos = pos;
        this.nrm = nrm;
        this.uv = uv;
        this.flipX = flipX;
        this.flipY = flipY;
        this.flipZ = flipZ;
    }

    /** The cube's bake, computed on first request and cached.  Not thread-safe. */
    public static CubeMesh of(GeoCube cube) {
        CubeMesh mesh = CACHE.get(cube);
        if (mesh == null) {
            mesh = bake(cube);
            CACHE.put(cube, mesh);
        }
        return mesh;
    }

    /** Centroid of the placed quad corners; zero when the cube has no quads. */
    Vector3f centre(Vector3f dest) {
        // Corners shared by several quads are counted once per quad; for a full six-quad box each
        // of the eight corners counts three times and the mean is still the box centre.
        dest.zero();
        int vertices = quads * 4;
        if (vertices == 0) {
            return dest;
        }
        for (int i = 0; i < vertices; i++) {
            dest.add(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]);
        }
        return dest.div(vertices);
    }

    /** Extends the bounds by this cube's placed corners. */
    public void bounds(org.joml.Vector3f min, org.joml.Vector3f max) {
        // min and max are only widened, so the caller seeds them. The shared SCRATCH vector makes
        // this single-threaded.
        int n = quads * 4;
        for (int i = 0; i < n; i++) {
            min.min(SCRATCH.set(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]));
            max.max(SCRATCH);
        }
    }

    /** Drops every bake; the next request bakes again. */
    public static void invalidate() {
        CACHE.clear();
    }

    /** Cached count — diagnostics. */
    public static int cached() {
        return CACHE.size();
    }

    static CubeMesh bake(GeoCube cube) {
        // The pivot comes in sixteenths and is divided by 16 to the scale of the vertex positions,
        // which are used as they are.
        float px = (float) (cube.pivot().x() / 16.0);
        float py = (float) (cube.pivot().y() / 16.0);
        float pz = (float) (cube.pivot().z() / 16.0);
        // JOML's rotate methods take radians, so these components are applied as radians.
        float rx = (float) cube.rotation().x();
        float ry = (float) cube.rotation().y();
        float rz = (float) cube.rotation().z();
        // Z, then Y, then X, about the pivot.
        Matrix4f local = new Matrix4f().translate(px, py, pz);
        Matrix3f rot = new Matrix3f();
        if (rz != 0) {
            local.rotateZ(rz);
            rot.rotateZ(rz);
        }
        if (ry != 0) {
            local.rotateY(ry);
            rot.rotateY(ry);
        }
        if (rx != 0) {
            local.rotateX(rx);
            rot.rotateX(rx);
        }
        local.translate(-px, -py, -pz);

        // Null quads are skipped; counting them first sizes the arrays exactly.
        int count = 0;
        for (GeoQuad quad : cube.quads()) {
            if (quad != null) {
                count++;
            }
        }
        float[] pos = new float[count * 12];
        float[] nrm = new float[count * 3];
        float[] uv = new float[count * 8];
        Vector3f v = new Vector3f();
        int q = 0;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) {
                continue;
            }
            v.set(quad.normal());
            rot.transform(v);
            nrm[q * 3] = v.x;
            nrm[q * 3 + 1] = v.y;
            nrm[q * 3 + 2] = v.z;
            GeoVertex[] vertices = quad.vertices();
            for (int i = 0; i < 4; i++) {
                Vector3f p = vertices[i].position();
                local.transformPosition(p.x(), p.y(), p.z(), v);
                // Layout: corner i of quad q starts at (q*4+i)*3 in pos and at (q*4+i)*2 in uv.
                int at = (q * 4 + i) * 3;
                pos[at] = v.x;
                pos[at + 1] = v.y;
                pos[at + 2] = v.z;
                int t = (q * 4 + i) * 2;
                uv[t] = vertices[i].texU();
                uv[t + 1] = vertices[i].texV();
            }
            q++;
        }
        // A cube flat on an axis keeps the normals along the other axes non-negative.
        boolean flipX = cube.size().y() == 0 || cube.size().z() == 0;
        boolean flipY = cube.size().x() == 0 || cube.size().z() == 0;
        boolean flipZ = cube.size().x() == 0 || cube.size().y() == 0;
        return new CubeMesh(count, pos, nrm, uv, flipX, flipY, flipZ);
    }

    /**
     * Transforms every quad into {@link #OUT_PER_QUAD} floats of {@code out}: the normal through
     * {@code normal}, with the flip flags applied, then the four corners through {@code pose}.
     *
     * @return quads written
     */
    public int transform(Matrix4f pose, Matrix3f normal, float[] out) {
        // out needs at least quads * OUT_PER_QUAD floats, 90 for MAX_QUADS; quad q starts at q *
        // 15, with its normal first and corner i at offset 3 + i * 3.
        Vector3f s = SCRATCH;
        int o = 0;
        for (int q = 0; q < quads; q++) {
            s.set(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2]);
            // The normal passes through the caller's matrix as given and is not renormalised here.
            normal.transform(s);
            float nx = s.x, ny = s.y, nz = s.z;
            if (nx < 0 && flipX) {
                nx = -nx;
            }
            if (ny < 0 && flipY) {
                ny = -ny;
            }
            if (nz < 0 && flipZ) {
                nz = -nz;
            }
            out[o] = nx;
            out[o + 1] = ny;
            out[o + 2] = nz;
            for (int i = 0; i < 4; i++) {
                int p = (q * 4 + i) * 3;
                pose.transformPosition(pos[p], pos[p + 1], pos[p + 2], s);
                int d = o + 3 + i * 3;
                out[d] = s.x;
                out[d + 1] = s.y;
                out[d + 2] = s.z;
            }
            o += OUT_PER_QUAD;
        }
        return quads;
    }

    /** Per-corner texture coordinates, four per quad. */
    public float[] uv() {
        return uv;
    }

    /** Placed corner positions, four per quad. */
    public float[] positions() {
        return pos;
    }

    /** Rotated quad normals behind {@link #positions}, one per quad. */
    public float[] normals() {
        return nrm;
    }

    /** The flip flags: bit {@code 1} x, {@code 2} y, {@code 4} z. */
    public byte flipFlags() {
        return (byte) ((flipX ? 1 : 0) | (flipY ? 2 : 0) | (flipZ ? 4 : 0));
    }

    public int quads() {
        return quads;
    }

    private static final org.joml.Vector3f SCRATCH = new org.joml.Vector3f();

    /**
     * The pivot mirrored through the volume-weighted centre of the bone's cubes, or {@code null} when
     * the bone has no cubes or that point coincides with the pivot.
     */
    public static org.joml.Vector3f farEnd(AzBone bone) {
        float x = 0f, y = 0f, z = 0f, w = 0f;
        org.joml.Vector3f centre = new org.joml.Vector3f();
        for (GeoCube cube : bone.getCubes()) {
            // The floor gives flat, zero-volume cubes a small weight, so any bone with cubes has w
            // > 0.
            float volume = (float) Math.max(1.0e-3, cube.size().x() * cube.size().y() * cube.size().z());
            CubeMesh.of(cube).centre(centre);
            x += centre.x * volume;
            y += centre.y * volume;
            z += centre.z * volume;
            w += volume;
        }
        if (w <= 0f) {
            return null;
        }
        float px = bone.getPivotX() / 16f;
        float py = bone.getPivotY() / 16f;
        float pz = bone.getPivotZ() / 16f;
        // Twice the weighted centre minus the pivot: pivot (0, 0, 0) and centre (0, 0.5, 0) give
        // far end (0, 1, 0).
        org.joml.Vector3f far = new org.joml.Vector3f(2f * x / w - px, 2f * y / w - py, 2f * z / w - pz);
        return far.distanceSquared(px, py, pz) < 1.0e-6f ? null : far;
    }
}
