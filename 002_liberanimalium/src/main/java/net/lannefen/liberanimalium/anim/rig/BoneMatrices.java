package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

/**
 * The flattened bone layout of one model: a depth-first index over every bone reachable from the
 * model's top-level bones, with parent links, built once per {@link AzBakedModel} and cached.
 * Parents always come before their children, so parent lookups during {@link #compute} and
 * {@link #computeNormals} always read an already written slot.
 */
public final class BoneMatrices {
    /** One layout per model. */
    private static final Map<AzBakedModel, BoneMatrices> LAYOUTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Bones in depth-first order, parent before child. Parallel to {@link #parent}. */
    private final AzBone[] bones;
    /** {@code parent[i]} is the index of bone {@code i}'s parent, or {@code -1} for a top-level root. */
    private final int[] parent;
    /** Bone name to flattened index. */
    private final Map<String, Integer> byName;
    /** Lazily built {@link #names()} backing. */
    private List<String> names;

    /**
     * The layout for {@code model}, built on first use. If two threads build at once, the first one
     * stored wins.
     */
    public static BoneMatrices of(final AzBakedModel model) {
        // Construction happens outside any lock; a losing thread's layout is discarded and every
        // caller gets the stored one.
        BoneMatrices layout = LAYOUTS.get(model);
        if (layout == null) {
            layout = new BoneMatrices(model);
            final BoneMatrices raced = LAYOUTS.putIfAbsent(model, layout);
            if (raced != null) {
                layout = raced;
            }
        }
        return layout;
    }

    /** Clears the layout cache. */
    public static void clear() {
        LAYOUTS.clear();
    }

    /** Number of cached models. */
    public static int cachedModels() {
        return LAYOUTS.size();
    }

    private BoneMatrices(final AzBakedModel model) {
        final List<AzBone> order = new ArrayList<>();
        final List<Integer> parents = new ArrayList<>();
        final Map<AzBone, Integer> index = new IdentityHashMap<>();
        // The order of the top-level bones fixes the index ranges: each root's whole subtree
        // precedes the next root.
        for (final AzBone root : model.getTopLevelBones()) {
            walk(root, -1, order, parents, index);
        }
        this.bones = order.toArray(new AzBone[0]);
        this.parent = new int[parents.size()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = parents.get(i);
        }
        // With duplicate names the later index overwrites, so indexOf returns the last such bone
        // in depth-first order.
        this.byName = new HashMap<>(bones.length * 2);
        for (int i = 0; i < bones.length; i++) {
            byName.put(bones[i].getName(), i);
        }
    }

    private static void walk(
            final AzBone bone, final int parentIndex,
            final List<AzBone> order, final List<Integer> parents, final Map<AzBone, Integer> index) {
        // Index assigned before the children are visited (preorder), so every child's parent index
        // is smaller than its own.
        final int self = order.size();
        order.add(bone);
        parents.add(parentIndex);
        index.put(bone, self);
        for (final AzBone child : bone.getChildBones()) {
            walk(child, self, order, parents, index);
        }
    }

    /** Number of bones. */
    public int size() {
        return bones.length;
    }

    /** Bone at flattened index {@code i}. */
    public AzBone bone(final int i) {
        return bones[i];
    }

    /**
     * Bone names in flattened depth-first index order, built on first call; the list is immutable.
     */
    public List<String> names() {
        // Concurrent first calls may each build a list; every list built holds the same names.
        if (names == null) {
            final String[] out = new String[bones.length];
            for (int i = 0; i < bones.length; i++) {
                out[i] = bones[i].getName();
            }
            names = List.of(out);
        }
        return names;
    }

    /** Parent index of {@code i}, or {@code -1} for a root. */
    public int parentOf(final int i) {
        return parent[i];
    }

    /** Index of the named bone, or {@code -1} if the layout has none. */
    public int indexOf(final String boneName) {
        final Integer i = byName.get(boneName);
        return i == null ? -1 : i;
    }

    /** Allocates a fresh matrix palette sized to {@link #size()}. */
    public Matrix4f[] newPalette() {
        final Matrix4f[] palette = new Matrix4f[bones.length];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = new Matrix4f();
        }
        return palette;
    }

    /**
     * Writes each bone's model-space matrix into {@code out[i]}: its local transform from the live
     * pose composed onto its parent's matrix (identity for a root). {@code out} must hold
     * {@code size()} matrices.
     */
    public void compute(final Matrix4f[] out) {
        for (int i = 0; i < bones.length; i++) {
            final int p = parent[i];
            // p < i by the preorder walk, so out[p] is already written in this pass.
            BoneFk.mulLocal(p < 0 ? IDENTITY : out[p], bones[i], out[i]);
        }
    }

    /** Allocates a fresh normal-matrix array sized to {@link #size()} for {@link #computeNormals}. */
    public Matrix3f[] newNormals() {
        final Matrix3f[] normals = new Matrix3f[bones.length];
        for (int i = 0; i < normals.length; i++) {
            normals[i] = new Matrix3f();
        }
        return normals;
    }

    /**
     * Writes each bone's model-space normal matrix into {@code out[i]}: the same parent cascade as
     * {@link #compute}, but rotation and scale only (a normal keeps no translation).
     */
    public void computeNormals(final Matrix3f[] out) {
        final Quaternionf q = new Quaternionf();
        for (int i = 0; i < bones.length; i++) {
            final AzBone b = bones[i];
            final int p = parent[i];
            final Matrix3f n = out[i];
            // Copy the parent's normal matrix, or identity for a root.
            if (p < 0) {
                n.identity();
            }
            else {
                // Copying the already computed parent makes the cascade cumulative down the tree.
                n.set(out[p]);
            }
            // R_z · R_y · R_x, each factor built in q.
            final float rx = b.getRotX();
            final float ry = b.getRotY();
            final float rz = b.getRotZ();
            // rotate right-multiplies, so Z then Y then X yields Rz * Ry * Rx, the same order as
            // BoneFk.mulLocal.
            if (rz != 0f) {
                n.rotate(q.rotationXYZ(0f, 0f, rz));
            }
            if (ry != 0f) {
                n.rotate(q.rotationXYZ(0f, ry, 0f));
            }
            if (rx != 0f) {
                n.rotate(q.rotationXYZ(rx, 0f, 0f));
            }
            scaleNormal(n, b.getScaleX(), b.getScaleY(), b.getScaleZ());
        }
    }

    /**
     * Uniform scale only carries its signs into the normal matrix; non-uniform scale applies the
     * inverse scale per axis.
     */
    private static void scaleNormal(final Matrix3f normal, final float x, final float y, final float z) {
        // Under uniform scale the inverse-transpose is a multiple of the rotation, so only the
        // signs are kept, e.g. (-2, 2, 2) scales by (-1, 1, 1).
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0f || y < 0f || z < 0f) {
                normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
            }
        }
        else {
            // Inverse per axis, e.g. (1, 2, 4) scales by (1, 0.5, 0.25); the result is not
            // renormalized, and a zero axis among unequal ones makes that column infinite.
            normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    private static final Matrix4fc IDENTITY = new Matrix4f();
}
