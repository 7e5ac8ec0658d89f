package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Bone-space matrix math shared by the skeletal systems: composing a bone's local transform onto a
 * parent accumulation, aiming a bone at a point, posing a bone to a world orientation, and decoding
 * rotations back into a bone's Euler slots.
 *
 * <p>Conventions: angles are radians; points are in model units divided by 16.
 */
public final class BoneFk {
    private BoneFk() {
    }

    // == Local transforms ==

    /** A bone's local transform from its live rotations and position. */
    public static Matrix4f localMatrix(AzBone bone) {
        return localMatrix(bone, bone.getRotX(), bone.getRotY(), bone.getRotZ(), bone.getPosX(), bone.getPosY(), bone.getPosZ());
    }

    /** A bone's local transform from the given rotations and position. */
    public static Matrix4f localMatrix(AzBone bone, float rotX, float rotY, float rotZ, float posX, float posY, float posZ) {
        return mulLocal(IDENTITY, bone, rotX, rotY, rotZ, posX, posY, posZ, new Matrix4f());
    }

    /**
     * Never written to; composing onto it makes localMatrix return the bare local transform.
     */
    private static final Matrix4fc IDENTITY = new Matrix4f();

    /**
     * Advance {@code accum} in place by one bone's local transform, read from its live pose.
     */
    public static Matrix4f mulLocal(Matrix4f accum, AzBone bone) {
        return mulLocal(accum, bone, accum);
    }

    /**
     * The {@link #mulLocal(Matrix4f, AzBone)} advance with the destination explicit.
     * {@code parentAccum} and {@code dest} may be the same instance.
     */
    public static Matrix4f mulLocal(Matrix4fc parentAccum, AzBone bone, Matrix4f dest) {
        return mulLocal(parentAccum, bone, bone.getRotX(), bone.getRotY(), bone.getRotZ(), bone.getPosX(), bone.getPosY(), bone.getPosZ(), dest);
    }

    /**
     * {@code dest = parentAccum * local}, where local rotates ZYX about the bone's pivot, applies the
     * bone's scale and moves by the given position. Allocates nothing; {@code parentAccum} and
     * {@code dest} may be the same instance.
     */
    public static Matrix4f mulLocal(Matrix4fc parentAccum, AzBone bone, float rotX, float rotY,
                                    float rotZ, float posX, float posY, float posZ, Matrix4f dest) {
        float sinX, cosX;
        float sinY, cosY;
        float sinZ, cosZ;
        // An exact zero skips the trig so an unrotated axis gives exactly 0 and 1, with no
        // rounding residue in the matrix.
        if (rotX == 0) {
            sinX = 0;
            cosX = 1;
        }
        else {
            sinX = org.joml.Math.sin(rotX);
            cosX = org.joml.Math.cosFromSin(sinX, rotX);
        }
        if (rotY == 0) {
            sinY = 0;
            cosY = 1;
        }
        else {
            sinY = org.joml.Math.sin(rotY);
            cosY = org.joml.Math.cosFromSin(sinY, rotY);
        }
        if (rotZ == 0) {
            sinZ = 0;
            cosZ = 1;
        }
        else {
            sinZ = org.joml.Math.sin(rotZ);
            cosZ = org.joml.Math.cosFromSin(sinZ, rotZ);
        }
        float sx = bone.getScaleX(), sy = bone.getScaleY(), sz = bone.getScaleZ();
        // Rz * Ry * Rx with the scale folded into each column.
        float l00 = cosZ * cosY * sx, l01 = sinZ * cosY * sx, l02 = -sinY * sx;
        float l10 = (cosZ * sinY * sinX - sinZ * cosX) * sy, l11 = (sinZ * sinY * sinX + cosZ * cosX) * sy, l12 = cosY * sinX * sy;
        float l20 = (cosZ * sinY * cosX + sinZ * sinX) * sz, l21 = (sinZ * sinY * cosX - cosZ * sinX) * sz, l22 = cosY * cosX * sz;
        // Pivot and position are stored in model units; dividing by 16 gives the point convention
        // used throughout.
        float px = bone.getPivotX() / 16f, py = bone.getPivotY() / 16f, pz = bone.getPivotZ() / 16f;
        // X position is subtracted while Y and Z are added; offsetPoint uses the same signs, so
        // the two must change together.
        float tx = px - posX / 16f, ty = py + posY / 16f, tz = pz + posZ / 16f;
        // Translation that rotates about the pivot, then moves by the bone's position.
        float l30 = tx - (l00 * px + l10 * py + l20 * pz);
        float l31 = ty - (l01 * px + l11 * py + l21 * pz);
        float l32 = tz - (l02 * px + l12 * py + l22 * pz);

        // Every parent entry is copied into a local before dest.set, which is what lets
        // parentAccum and dest be the same matrix.
        float a00 = parentAccum.m00(), a01 = parentAccum.m01(), a02 = parentAccum.m02();
        float a10 = parentAccum.m10(), a11 = parentAccum.m11(), a12 = parentAccum.m12();
        float a20 = parentAccum.m20(), a21 = parentAccum.m21(), a22 = parentAccum.m22();
        float a30 = parentAccum.m30(), a31 = parentAccum.m31(), a32 = parentAccum.m32();
        // The result is always affine: the last row is fixed at 0, 0, 0, 1 and the parent's m03,
        // m13, m23 and m33 are never read.
        return dest.set(
                a00 * l00 + a10 * l01 + a20 * l02, a01 * l00 + a11 * l01 + a21 * l02, a02 * l00 + a12 * l01 + a22 * l02, 0,
                a00 * l10 + a10 * l11 + a20 * l12, a01 * l10 + a11 * l11 + a21 * l12, a02 * l10 + a12 * l11 + a22 * l12, 0,
                a00 * l20 + a10 * l21 + a20 * l22, a01 * l20 + a11 * l21 + a21 * l22, a02 * l20 + a12 * l21 + a22 * l22, 0,
                a00 * l30 + a10 * l31 + a20 * l32 + a30, a01 * l30 + a11 * l31 + a21 * l32 + a31, a02 * l30 + a12 * l31 + a22 * l32 + a32, 1);
    }

    // == Positions ==

    /** A bone's pivot moved by its live position, in model units. */
    public static Vector3f offsetPoint(AzBone bone) {
        return offsetPoint(bone, new Vector3f());
    }

    /** {@link #offsetPoint(AzBone)} into a caller-supplied vector. */
    public static Vector3f offsetPoint(AzBone bone, Vector3f dest) {
        // Same point as the translation in mulLocal, e.g. pivot (8, 4, 0) with position (0, 12, 0)
        // gives (0.5, 1.0, 0).
        return dest.set((bone.getPivotX() - bone.getPosX()) / 16.0f, (bone.getPivotY() + bone.getPosY()) / 16.0f,
                (bone.getPivotZ() + bone.getPosZ()) / 16.0f);
    }

    // == Chains ==

    /**
     * The chain from the top-level root down to {@code leaf}, each bone resolved by name to the
     * model's bone where it has one. Cached per model and leaf; the returned list is immutable.
     */
    public static List<AzBone> ancestorsTopDown(AzBone leaf, AzBakedModel model) {
        Map<AzBone, List<AzBone>> perModel = chainsFor(model);
        synchronized (perModel) {
            List<AzBone> cached = perModel.get(leaf);
            if (cached != null) {
                return cached;
            }
        }
        // Built outside the lock, so two threads missing at once both build the chain and the last
        // put wins.
        List<AzBone> up = new ArrayList<>();
        for (AzBone bone = leaf; bone != null; bone = bone.getParent()) {
            // The leaf itself is included; a name the model resolves swaps in the model's
            // instance, otherwise the walked bone is kept.
            AzBone live = model.getBoneOrNull(bone.getName());
            up.add(live != null ? live : bone);
        }
        List<AzBone> down = new ArrayList<>(up.size());
        // Reversed so index 0 is the top-level root and the last entry is the leaf.
        for (int i = up.size() - 1; i >= 0; i--) {
            down.add(up.get(i));
        }
        List<AzBone> immutable = List.copyOf(down);
        synchronized (perModel) {
            perModel.put(leaf, immutable);
        }
        return immutable;
    }

    /**
     * Weak keys let an entry go once its model is otherwise unreachable; the synchronized wrapper
     * makes putIfAbsent atomic.
     */
    private static final Map<AzBakedModel, Map<AzBone, List<AzBone>>> CHAINS = Collections.synchronizedMap(new WeakHashMap<>());

    private static Map<AzBone, List<AzBone>> chainsFor(AzBakedModel model) {
        Map<AzBone, List<AzBone>> perModel = CHAINS.get(model);
        if (perModel == null) {
            // Identity-keyed: two distinct bone instances with the same name get separate cached
            // chains.
            perModel = Collections.synchronizedMap(new IdentityHashMap<>());
            Map<AzBone, List<AzBone>> raced = CHAINS.putIfAbsent(model, perModel);
            if (raced != null) {
                perModel = raced;
            }
        }
        return perModel;
    }

    /** Drops every cached chain. */
    public static void clearChains() {
        CHAINS.clear();
    }

    /** Number of models with cached chains. */
    public static int cachedModels() {
        return CHAINS.size();
    }

    // == Aiming ==

    /**
     * Rotate {@code bone} so the direction {@code joint -> childCurrent} turns onto
     * {@code joint -> childTarget}, all in model units, with {@code parentWorld} the bone's parent
     * accumulation.
     */
    public static void aimBone(AzBone bone, Matrix4f parentWorld, Vector3f joint, Vector3f childCurrent, Vector3f childTarget) {
        aimBone(bone, parentWorld, joint.x(), joint.y(), joint.z(), childCurrent.x(), childCurrent.y(), childCurrent.z(), childTarget.x(), childTarget.y(), childTarget.z());
    }

    /**
     * {@link #aimBone(AzBone, Matrix4f, Vector3f, Vector3f, Vector3f)} on raw coordinates. Degenerate
     * directions leave the bone unchanged. Uses shared scratch; not thread-safe.
     */
    public static void aimBone(AzBone bone, Matrix4fc parentWorld, float jx, float jy, float jz,
                               float cx, float cy, float cz, float tx, float ty, float tz) {
        // V_A and V_B are shared scratch, so the inputs must not be those same vectors.
        Vector3f from = V_A.set(cx - jx, cy - jy, cz - jz);
        Vector3f to = V_B.set(tx - jx, ty - jy, tz - jz);
        // Squared length below 1e-9 means a direction shorter than about 3.2e-5 model units, too
        // short to normalize.
        if (from.lengthSquared() < 1e-9f || to.lengthSquared() < 1e-9f) {
            return;
        }
        from.normalize();
        to.normalize();

        // Shortest-arc rotation in model space taking the current direction onto the target.
        Quaternionf delta = Q_A.rotationTo(from, to);
        // Parent orientation with uniform scale divided out, so its conjugate is its inverse.
        Quaternionf parent = orthonormalRotation(parentWorld, Q_B);
        // The model-space delta expressed in the parent frame, applied before the current local rotation.
        Quaternionf desiredLocal = Q_C.set(parent)
                .conjugate()
                .mul(delta)
                .mul(parent)
                .mul(localQuat(bone, Q_D));
        // Overwrites all three Euler slots; position and scale are left as they were.
        writeEulerZYX(bone, desiredLocal);
    }

    /**
     * Write the local Euler rotations that leave {@code bone}'s world orientation equal to
     * {@code worldRot}, given its parent accumulation {@code parentWorld}.
     */
    public static void lockWorldOrientation(AzBone bone, Matrix4fc parentWorld, Quaternionfc worldRot) {
        Quaternionf parent = orthonormalRotation(parentWorld, Q_B);
        // conjugate() mutates Q_B in place; it stands for the inverse only because
        // orthonormalRotation returns a unit quaternion.
        Quaternionf localNew = parent.conjugate()
                .mul(worldRot);
        writeEulerZYX(bone, localNew);
    }

    /** The local rotation quaternion from {@code bone}'s current ZYX Euler rotations. */
    public static Quaternionf localQuat(AzBone bone) {
        return localQuat(bone, new Quaternionf());
    }

    /** {@link #localQuat(AzBone)} into a caller-supplied accumulator. */
    public static Quaternionf localQuat(AzBone bone, Quaternionf dest) {
        return dest.rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
    }

    /** Decode a local rotation quaternion into the bone's Euler slots (ZYX order). */
    public static void writeEulerZYX(AzBone bone, Quaternionfc desiredLocal) {
        // Writes into the shared M3, which orthonormalRotation also uses.
        Matrix3f rot = desiredLocal.get(M3);
        float alpha;
        float beta;
        float gamma;
        // R = Rz(gamma) * Ry(beta) * Rx(alpha)
        float m02 = rot.m02;
        float m12 = rot.m12;
        float m22 = rot.m22;
        // JOML fields are column-first: rot.m02 holds -sin(beta), rot.m12 and rot.m22 give alpha,
        // rot.m01 and rot.m00 give gamma.
        float m10 = rot.m01;
        float m00 = rot.m00;
        float m01 = rot.m10;
        float m11 = rot.m11;
        // Float drift can push the entry just past ±1, where asin would return NaN.
        beta = (float) Math.asin(Mth.clamp(-m02, -1f, 1f));
        // cos(beta) at or below 1e-4 means beta is within about 1e-4 rad of ±pi/2, where alpha and
        // gamma cannot be separated.
        if (Math.abs(Math.cos(beta)) > 1e-4f) {
            alpha = (float) Math.atan2(m12, m22);
            gamma = (float) Math.atan2(m10, m00);
        } else {
            // gimbal lock
            alpha = 0;
            gamma = (float) Math.atan2(-m01, m11);
        }
        bone.setRotX(alpha);
        bone.setRotY(beta);
        bone.setRotZ(gamma);
    }

    /**
     * Decode a rotation quaternion into Euler slots ({@code [rotX, rotY, rotZ]} in radians) — the
     * decomposition {@link #writeEulerZYX(AzBone, Quaternionfc)} writes, without mutating a bone.
     * Gimbal lock drives {@code rotX} to 0.
     */
    public static float[] eulerZYX(Quaternionf rotation) {
        // Allocates its own matrix instead of using M3, so the shared scratch is left untouched.
        Matrix3f rot = rotation.get(new Matrix3f());
        float alpha;
        float beta;
        float gamma;
        // R = Rz(gamma) * Ry(beta) * Rx(alpha)
        float m02 = rot.m02;
        float m12 = rot.m12;
        float m22 = rot.m22;
        float m10 = rot.m01;
        float m00 = rot.m00;
        float m01 = rot.m10;
        float m11 = rot.m11;
        // Same decomposition as writeEulerZYX; the two must stay in step.
        beta = (float) Math.asin(Mth.clamp(-m02, -1f, 1f));
        if (Math.abs(Math.cos(beta)) > 1e-4f) {
            alpha = (float) Math.atan2(m12, m22);
            gamma = (float) Math.atan2(m10, m00);
        } else {
            // gimbal lock
            alpha = 0;
            gamma = (float) Math.atan2(-m01, m11);
        }
        return new float[] { alpha, beta, gamma };
    }

    // == Composition ==

    /**
     * The 3x3 of {@code m}, divided by the length of its first column, as a normalized rotation
     * quaternion.
     */
    public static Quaternionf orthonormalRotation(Matrix4f m) {
        return orthonormalRotation(m, new Quaternionf());
    }

    /** {@link #orthonormalRotation(Matrix4f)} into a caller-supplied accumulator. */
    public static Quaternionf orthonormalRotation(Matrix4fc m, Quaternionf dest) {
        Matrix3f rotation = m.get3x3(M3);
        // Only the first column's length is divided out, so this removes a uniform scale.
        float lx = (float) Math.sqrt((rotation.m00 * rotation.m00) + (rotation.m01 * rotation.m01) + (rotation.m02 * rotation.m02));
        // A zero-length column skips the divide rather than filling the matrix with infinities.
        if (lx > 1e-6f) {
            rotation.scale(1f / lx);
        }
        return rotation.getNormalizedRotation(dest);
    }

    // Shared scratch to avoid per-call allocation; not thread-safe.
    private static final Matrix3f M3 = new Matrix3f();
    private static final Vector3f V_A = new Vector3f();
    private static final Vector3f V_B = new Vector3f();
    private static final Quaternionf Q_A = new Quaternionf();
    private static final Quaternionf Q_B = new Quaternionf();
    private static final Quaternionf Q_C = new Quaternionf();
    private static final Quaternionf Q_D = new Quaternionf();
}
