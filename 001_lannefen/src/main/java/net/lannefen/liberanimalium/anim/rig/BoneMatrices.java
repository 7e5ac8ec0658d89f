package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

/**
 * A flattened, parent-before-child view of a model bone tree, cached per skeleton. Built once
 * and reused every frame so the skinning math never re-allocates its walk or chases the bone
 * hierarchy per vertex.
 */
public final class BoneMatrices {

    /** Skeleton to layout, weakly keyed. The bone tree is constant for a skeleton. */
    private static final Map<Skeleton, BoneMatrices> LAYOUTS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Bone[] bones;
    private final int[] parent;
    private final Map<String, Integer> byName;
    private List<String> names;


    /** The cached layout for this skeleton, built once from its bones. */
    public static BoneMatrices of(Skeleton model) {
        // Weakly keyed, so a layout lives no longer than the map holds its skeleton's key.
        BoneMatrices layout = LAYOUTS.get(model);
        if (layout == null) {
            layout = new BoneMatrices(model);
            // Two threads can both miss on first sight of a skeleton; building twice is harmless, but this keeps the canonical instance.
            BoneMatrices raced = LAYOUTS.putIfAbsent(model, layout);
            if (raced != null) {
                layout = raced;
            }
        }
        return layout;
    }

    /** Drop every cached layout. */
    public static void clear() {
        LAYOUTS.clear();
    }

    /** Live cache size. */
    public static int cachedModels() {
        return LAYOUTS.size();
    }

    private BoneMatrices(Skeleton model) {
        // Depth-first from each root so every parent precedes its child in the array.
        List<Bone> order = new ArrayList<>();
        List<Integer> parents = new ArrayList<>();
        Map<Bone, Integer> index = new IdentityHashMap<>();
        for (Bone root : model.getTopLevelBones()) {
            // Roots get parent -1, which compute and computeNormals read as "start from identity".
            walk(root, -1, order, parents, index);
        }
        this.bones = order.toArray(new Bone[0]);
        this.parent = new int[parents.size()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = parents.get(i);
        }
        this.byName = new HashMap<>(bones.length * 2);
        for (int i = 0; i < bones.length; i++) {
            // A duplicate bone name maps to the later index.
            byName.put(bones[i].getName(), i);
        }
    }

    private static void walk(Bone bone, int parentIndex, List<Bone> order, List<Integer> parents, Map<Bone, Integer> index) {
        // The index is taken before recursing into children, so every parent's index is lower than
        // its children's.
        int self = order.size();
        order.add(bone);
        parents.add(parentIndex);
        index.put(bone, self);
        // Recursion depth equals the depth of the bone tree.
        for (Bone child : bone.getChildBones()) {
            walk(child, self, order, parents, index);
        }
    }

    public int size() {
        return bones.length;
    }

    public Bone bone(int i) {
        return bones[i];
    }

    /** Bone names in palette order, parent before child, built once. */
    public List<String> names() {
        // Built on first call and then shared. List.of makes it unmodifiable.
        if (names == null) {
            String[] out = new String[bones.length];
            for (int i = 0; i < bones.length; i++) {
                out[i] = bones[i].getName();
            }
            names = List.of(out);
        }
        return names;
    }

    /** The parent of bone {@code i}, or {@code -1} when it is a top-level bone. */
    public int parentOf(int i) {
        return parent[i];
    }

    /** The {@link #bone} index for a bone name, or {@code -1} when the model has no such bone. */
    public int indexOf(String boneName) {
        Integer i = byName.get(boneName);
        return i == null ? -1 : i;
    }

    /** A fresh palette, one matrix per bone. */
    public Matrix4f[] newPalette() {
        Matrix4f[] mats = new Matrix4f[bones.length];
        for (int i = 0; i < mats.length; i++) {
            mats[i] = new Matrix4f();
        }
        return mats;
    }

    /**
     * Fill {@code out} with each bone's local-to-model transform, in palette order. Parent before
     * child, so a child composes onto an already-final parent matrix in place.
     */
    public void compute(Matrix4f[] out) {
        for (int i = 0; i < bones.length; i++) {
            int p = parent[i];
            // Relies on the parent-before-child order: out[p] is already final when bone i reads
            // it. out needs at least size() entries, as newPalette gives.
            BoneFk.mulLocal(p < 0 ? IDENTITY : out[p], bones[i], out[i]);
        }
    }

    /**
     * Shared and only ever read as the root's parent.
     */
    private static final Matrix4fc IDENTITY = new Matrix4f();

    /** One 3x3 normal matrix per bone, the normal-space mirror of {@link #newPalette}. */
    public Matrix3f[] newNormals() {
        Matrix3f[] out = new Matrix3f[bones.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Matrix3f();
        }
        return out;
    }

    /**
     * Fill {@code out} with each bone's normal matrix: the parent's, then the bone's local
     * rotations (Z, then Y, then X), then the inverse scale.
     */
    public void computeNormals(Matrix3f[] out) {
        Quaternionf q = new Quaternionf();
        for (int i = 0; i < bones.length; i++) {
            Bone b = bones[i];
            int p = parent[i];
            Matrix3f n = out[i];
            // Roots start from identity. Children start from a copy of the parent's already-filled
            // matrix.
            if (p < 0) {
                n.identity();
            } else {
                n.set(out[p]);
            }
            float rotX = b.getRotX();
            float rotY = b.getRotY();
            float rotZ = b.getRotZ();
            // Zero angles are skipped. The order Z, then Y, then X must match the bone's own
            // rotation order.
            if (rotZ != 0F) n.rotate(q.rotationXYZ(0F, 0F, rotZ));
            if (rotY != 0F) n.rotate(q.rotationXYZ(0F, rotY, 0F));
            if (rotX != 0F) n.rotate(q.rotationXYZ(rotX, 0F, 0F));
            scaleNormal(n, b.getScaleX(), b.getScaleY(), b.getScaleZ());
        }
    }

    /**
     * Apply a bone scale to its normal as the inverse transpose. For a uniform scale only a
     * mirror flip survives, as a sign. For a non-uniform scale the inverse transpose is the
     * per-axis reciprocal.
     */
    private static void scaleNormal(Matrix3f normal, float x, float y, float z) {
        // Mixed magnitudes, e.g. scale (2, 1, 1), scale the normal by (0.5, 1, 1).
        if (Math.abs(x) != Math.abs(y) || Math.abs(y) != Math.abs(z)) {
            normal.scale(1F / x, 1F / y, 1F / z);
        } else if (x < 0F || y < 0F || z < 0F) {
            normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        }
    }
}
