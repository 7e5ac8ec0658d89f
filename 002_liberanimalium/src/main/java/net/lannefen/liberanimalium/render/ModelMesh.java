/*
 * Flattens a baked model's bones into per-quad arrays, built once and cached per model or per
 * model-and-wearer pair, then transforms them into an output buffer each frame. Each quad has four
 * corner positions, one normal, four UVs, a bone row and flip bits. of and worn look meshes up in
 * weak-keyed maps. The constructor copies CubeMesh data bone by bone so each bone's quads form one
 * contiguous slice, then precomputes face normals, tangents and mid-texture coordinates through
 * IrisQuad. transform bakes the whole mesh with a matrix palette indexed by bone row, while
 * transformBone bakes one bone's slice with matrices the caller supplies.
 */
package net.lannefen.liberanimalium.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.cache.object.GeoCube;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.render.gpu.IrisQuad;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ModelMesh {

    /**
     * Output floats per quad are a normal (3) followed by four transformed corners (4 × 3), so
     * quad q starts at q * 15.
     */
    public static final int OUT_PER_QUAD = 15;

    private static final Map<AzBakedModel, ModelMesh> MESHES =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static ModelMesh of(AzBakedModel model) {
        ModelMesh mesh = MESHES.get(model);
        if (mesh == null) {
            mesh = new ModelMesh(model);
            // If two threads build the same mesh at once, both construct one, but the first stored
            // wins and both callers get it.
            ModelMesh raced = MESHES.putIfAbsent(model, mesh);
            if (raced != null) mesh = raced;
        }
        return mesh;
    }

    /**
     * One mesh per (definition, wearer), memoized.
     */
    private static final Map<AzBakedModel, Map<List<String>, ModelMesh>> WORN =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static ModelMesh worn(AzBakedModel worn, BoneMatrices wearer) {
        Map<List<String>, ModelMesh> byWearer =
                WORN.computeIfAbsent(worn, m -> Collections.synchronizedMap(new HashMap<>()));
        // The inner key is the wearer's list of bone names, so wearers with equal name lists share
        // one mesh.
        return byWearer.computeIfAbsent(wearer.names(), w -> new ModelMesh(worn, wearer));
    }

    public static void clear() {
        MESHES.clear();
        WORN.clear();
    }

    public static int cachedModels() {
        return MESHES.size();
    }

    private final int quads;
    private final float[] pos;

    private final float[] nrm;

    private final float[] uv;

    private final int[] bone;
    private final byte[] flip;

    private final int[] boneFirstQuad;
    private final int[] boneQuadCount;

    private final float[] faceNormal;

    private final float[] tangent;

    private final float[] midTex;

    private ModelMesh(AzBakedModel model) {
        this(model, null);
    }

    /**
     * The full constructor. {@code wearer} {@code null} builds the mesh against the model's OWN
     * skeleton (row = bone index); non-null builds it against the wearer's skeleton (row = the
     * bone's index in the wearer, or -1 where the wearer lacks that bone -- such a bone contributes
     * no quads).
     */
    private ModelMesh(AzBakedModel model, @Nullable BoneMatrices wearer) {

        BoneMatrices layout = BoneMatrices.of(model);
        // row[i] is the palette row that layout bone i's quads will carry in bone[], either i
        // itself or the matching wearer row.
        int[] row = new int[layout.size()];
        // Wearer bone name -> its row in the wearer's skeleton.
        java.util.Map<String, Integer> wearerRows = new java.util.HashMap<>();
        if (wearer != null)
            for (int j = 0; j < wearer.size(); j++) wearerRows.put(wearer.bone(j).getName(), j);
        for (int i = 0; i < layout.size(); i++)
            row[i] = (wearer == null) ? i
                    : wearerRows.getOrDefault(layout.bone(i).getName(), -1);
        // The first pass counts quads so every array is sized exactly. Bones with row -1 are
        // skipped here and in the fill pass, so the two passes agree on the total.
        int total = 0;
        for (int i = 0; i < layout.size(); i++) {
            if (row[i] < 0) continue;
            for (GeoCube cube : layout.bone(i).getCubes()) total += CubeMesh.of(cube).quads();
        }
        this.quads = total;
        // Per quad, pos holds 12 floats (4 corners × xyz), nrm holds 3 and uv holds 8. The copy
        // offsets q * 12, q * 3 and q * 8 below follow from this.
        this.pos = new float[total * 4 * 3];
        this.nrm = new float[total * 3];
        this.uv = new float[total * 4 * 2];
        this.bone = new int[total];
        this.flip = new byte[total];
        this.boneFirstQuad = new int[layout.size()];
        this.boneQuadCount = new int[layout.size()];

        int q = 0;
        for (int i = 0; i < layout.size(); i++) {
            AzBone b = layout.bone(i);
            // The start is set even for skipped bones, which then report a zero count at the
            // current position. For example, a bone with two 6-quad cubes starting at q = 10 gets
            // first 10 and count 12.
            boneFirstQuad[i] = q;
            if (row[i] < 0) {
                boneQuadCount[i] = 0;
                continue;
            }
            for (GeoCube cube : b.getCubes()) {
                CubeMesh mesh = CubeMesh.of(cube);
                int n = mesh.quads();
                System.arraycopy(mesh.positions(), 0, pos, q * 12, n * 12);
                System.arraycopy(mesh.normals(), 0, nrm, q * 3, n * 3);
                System.arraycopy(mesh.uv(), 0, uv, q * 8, n * 8);
                byte flags = mesh.flipFlags();
                for (int k = 0; k < n; k++) {
                    bone[q + k] = row[i];
                    // Every quad of a cube gets that cube's flip flags.
                    flip[q + k] = flags;
                }
                q += n;
            }
            boneQuadCount[i] = q - boneFirstQuad[i];
        }

        this.faceNormal = new float[total * 3];
        this.tangent = new float[total * 4];
        this.midTex = new float[total * 2];
        // Derived attributes are computed only after all positions and UVs are copied, because
        // they read those arrays. The tangent uses this quad's freshly written face normal.
        for (int k = 0; k < total; k++) {
            IrisQuad.faceNormal(pos, k, faceNormal, k * 3);
            IrisQuad.tangent(pos, uv, k, faceNormal[k * 3], faceNormal[k * 3 + 1], faceNormal[k * 3 + 2],
                    tangent, k * 4);
            IrisQuad.midTexCoord(uv, k, midTex, k * 2);
        }
    }

    /**
     * The first quad of a bone -- a bone's quads are contiguous in this mesh (they are emitted in
     * one pass per bone), so a per-bone transform is a slice.
     */
    public int firstQuadOf(int boneIndex) {
        return boneFirstQuad[boneIndex];
    }

    /**
     * The quad count of a bone.
     */
    public int quadCountOf(int boneIndex) {
        return boneQuadCount[boneIndex];
    }

    /**
     * Bakes one bone's quads into out -- never the whole model.
     *
     * @return the quad count written
     */
    public int transformBone(int boneIndex, Matrix4f pose, Matrix3f normal, float[] out) {
        // boneIndex is the layout index, not the wearer row. Output always starts at out[0], so
        // out needs n * 15 floats.
        int first = boneFirstQuad[boneIndex];
        int n = boneQuadCount[boneIndex];
        Vector3f v = SCRATCH;
        for (int k = 0, o = 0; k < n; k++, o += OUT_PER_QUAD) {
            int q = first + k;
            v.set(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2]);
            normal.transform(v);
            float nx = v.x, ny = v.y, nz = v.z;
            int f = flip[q];
            // Flip bits are bit 0 for x, bit 1 for y and bit 2 for z. A negative component on a
            // flagged axis is made positive, so (-0.6, 0.8, 0) with flags 1 becomes (0.6, 0.8, 0).
            if (nx < 0f && (f & 1) != 0) nx = -nx;
            if (ny < 0f && (f & 2) != 0) ny = -ny;
            if (nz < 0f && (f & 4) != 0) nz = -nz;
            out[o] = nx;
            out[o + 1] = ny;
            out[o + 2] = nz;
            for (int i = 0; i < 4; i++) {
                int p = (q * 4 + i) * 3;
                pose.transformPosition(pos[p], pos[p + 1], pos[p + 2], v);
                int d = o + 3 + i * 3;
                out[d] = v.x;
                out[d + 1] = v.y;
                out[d + 2] = v.z;
            }
        }
        return n;
    }

    private static final Vector3f SCRATCH = new Vector3f();

    public int quads() {
        return quads;
    }

    public float[] positions() {
        return pos;
    }

    public float[] normals() {
        return nrm;
    }

    public float[] uv() {
        return uv;
    }

    public int[] bones() {
        return bone;
    }

    public byte[] flips() {
        return flip;
    }

    public float[] faceNormals() {
        return faceNormal;
    }

    public float[] tangents() {
        return tangent;
    }

    public float[] midTexCoords() {
        return midTex;
    }

    /**
     * Bakes one frame: every vertex and normal through ITS bone's matrices, out per {@link #OUT_PER_QUAD}.
     * The normal matrix is recomputed only when the bone changes.
     */
    public void transform(Matrix4f[] palette, float[] out) {

        Vector3f v = new Vector3f();
        Matrix3f normal = new Matrix3f();
        int lastBone = -1;
        // palette must have an entry for every row stored in bone[]. For a worn mesh that means
        // the wearer's rows, and -1 never appears because unmatched bones contribute no quads.
        for (int q = 0, o = 0; q < quads; q++, o += OUT_PER_QUAD) {
            int b = bone[q];
            Matrix4f pose = palette[b];
            // The normal matrix is rebuilt only when the bone changes. Since quads are grouped by
            // bone, that happens once per run of same-bone quads, not once per quad.
            if (b != lastBone) {
                pose.normal(normal);
                lastBone = b;
            }
            v.set(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2]);
            normal.transform(v);
            // Axes flagged in the quad's flip bits keep a non-negative normal component
            float nx = v.x, ny = v.y, nz = v.z;
            int f = flip[q];
            if (nx < 0f && (f & 1) != 0) nx = -nx;
            if (ny < 0f && (f & 2) != 0) ny = -ny;
            if (nz < 0f && (f & 4) != 0) nz = -nz;
            out[o] = nx;
            out[o + 1] = ny;
            out[o + 2] = nz;
            for (int i = 0; i < 4; i++) {
                int p = (q * 4 + i) * 3;
                pose.transformPosition(pos[p], pos[p + 1], pos[p + 2], v);
                // The corners land at o+3, o+6, o+9 and o+12, after the quad's normal.
                int d = o + 3 + i * 3;
                out[d] = v.x;
                out[d + 1] = v.y;
                out[d + 2] = v.z;
            }
        }
    }
}
