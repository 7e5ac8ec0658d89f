package net.lannefen.liberanimalium.anim.core.rig;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.axial.EulerZyx;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * The engine's forward kinematics: build a bone's local transform and compose it down the chain.
 */
public final class BoneFk {

	private BoneFk() {}

	/** The bone's local transform from its current pose, as a new matrix. */
	public static Matrix4f localMatrix(Bone b) {
		// The identity parent means the result is the local transform alone.
		return PoseFk.mulLocal(new Matrix4f(), b, new Matrix4f());
	}

	/** The bone's local transform with the rotation and position supplied, as a new matrix. */
	public static Matrix4f localMatrix(Bone b, float rotX, float rotY, float rotZ, float posX, float posY, float posZ) {
		return mulLocal(new Matrix4f(), b, rotX, rotY, rotZ, posX, posY, posZ, new Matrix4f());
	}

	/**
	 * The bone's pivot in its PARENT's frame, in block units —
	 * {@code (pivotX - posX, pivotY + posY, pivotZ + posZ) / 16}, the translate term {@link #mulLocal} bakes.
	 */
	public static Vector3f offsetPoint(Bone b) {
		return offsetPoint(b, new Vector3f());
	}

	/** {@link #offsetPoint(Bone)}, written into {@code dest}. */
	public static Vector3f offsetPoint(Bone b, Vector3f dest) {
		// X subtracts the position while Y and Z add it, exactly as PoseFk.mulLocal does; keep
		// both in step. Example: pivot (8, 0, 0) and pos (4, 2, 0) give (0.25, 0.125, 0).
		return dest.set((b.getPivotX() - b.getPosX()) / 16.0F, (b.getPivotY() + b.getPosY()) / 16.0F, (b.getPivotZ() + b.getPosZ()) / 16.0F);
	}

	/** The chain from the root to {@code leaf}, root first, as the skeleton resolves it. */
	public static List<Bone> ancestorsTopDown(Bone leaf, Skeleton skeleton) {
		return skeleton.topDown(leaf);
	}

	/**
	 * Fold one bone's local transform into {@code accum} in place, going parent → child, to build each
	 * bone's model transform down a chain. Returns {@code accum}. Start with {@code new Matrix4f()} at the root.
	 */
	public static Matrix4f mulLocal(Matrix4f accum, Bone b) {
		// accum is both parent and dest; this works because PoseFk reads every parent entry into
		// locals before writing dest.
		return PoseFk.mulLocal(accum, b, accum);
	}

	/** Build a bone's local transform onto {@code parent}, as {@code dest}. */
	public static Matrix4f mulLocal(Matrix4fc parent, Bone b, Matrix4f dest) {
		return PoseFk.mulLocal(parent, b, dest);
	}

	/** as {@link #mulLocal(Matrix4fc, Bone, Matrix4f)}, but with the rotation and position supplied for the bone */
	public static Matrix4f mulLocal(Matrix4fc parent, Bone b, float rotX, float rotY, float rotZ, float posX, float posY, float posZ, Matrix4f dest) {
		return PoseFk.mulLocal(parent, b.rig(), rotX, rotY, rotZ, posX, posY, posZ, b.getScaleX(), b.getScaleY(), b.getScaleZ(), dest);
	}

	/** Rotate {@code bone} in place about {@code joint} (model coords) so {@code childCurrent} aims at {@code childTarget}. */
	public static void aimBone(Bone bone, Matrix4f parentAccum, Vector3f joint, Vector3f childCurrent, Vector3f childTarget) {
		aimBone(bone, parentAccum, joint.x, joint.y, joint.z, childCurrent.x, childCurrent.y, childCurrent.z, childTarget.x, childTarget.y, childTarget.z);
	}

	/** Rotate {@code bone} in place so {@code childCurrent} aims at {@code childTarget}, about the joint. */
	public static void aimBone(Bone bone, Matrix4fc parentAccum, float jx, float jy, float jz, float cx, float cy, float cz, float tx, float ty, float tz) {
		// The current local rotation is read into Q_D first. A null result leaves the bone
		// untouched.
		Quaternionf qLocalNew = aimed(parentAccum, jx, jy, jz, cx, cy, cz, tx, ty, tz, localQuat(bone, Q_D));
		if (qLocalNew != null) {
			writeEulerZYX(bone, qLocalNew);
		}
	}

	/**
	 * The bone's new local rotation as a quaternion such that {@code childCurrent} aims at
	 * {@code childTarget} about the joint, given its CURRENT local rotation and the model transform of
	 * its parent. The result is shared scratch; the bone is not touched. {@code null} when either
	 * direction is degenerate.
	 */
	private static Quaternionf aimed(Matrix4fc parentAccum, float jx, float jy, float jz, float cx, float cy, float cz, float tx, float ty, float tz, Quaternionf qLocal) {
		Vector3f dAnim = V_A.set(cx - jx, cy - jy, cz - jz), dTarget = V_B.set(tx - jx, ty - jy, tz - jz);
		// A squared length under 1e-9 (a length of about 3e-5) means the child sits on the joint,
		// so no direction exists.
		if (dAnim.lengthSquared() < 1.0e-9F || dTarget.lengthSquared() < 1.0e-9F) {
			return null;
		}
		dAnim.normalize();
		dTarget.normalize();
		// strip the parent's scale to a pure rotation, then bring the model-frame swing into the
		// bone's local frame: local_new = parent⁻¹ · R · parent · local
		Quaternionf dModel = Q_A.rotationTo(dAnim, dTarget);
		Quaternionf qParent = orthonormalRotation(parentAccum, Q_B);
		// Q_C.set copies qParent before conjugating, so Q_B is not changed. The result lives in
		// Q_C and is overwritten by the next call.
		return Q_C.set(qParent).conjugate().mul(dModel).mul(qParent).mul(qLocal);
	}

	/**
	 * Set {@code bone}'s local rotation in place from a WORLD rotation and its parent's model
	 * transform: {@code local = parent⁻¹ · world}, with the parent's scale stripped to a pure rotation.
	 */
	public static void lockWorldOrientation(Bone bone, Matrix4fc parentAccumNew, Quaternionfc worldRot) {
		Quaternionf qParent = orthonormalRotation(parentAccumNew, Q_B);
		// conjugate() mutates Q_B in place. It equals the inverse here because
		// getNormalizedRotation yields a unit quaternion.
		Quaternionf qLocalNew = qParent.conjugate().mul(worldRot);
		writeEulerZYX(bone, qLocalNew);
	}

	/** {@code qLocal} — {@code R = rotZ(z)·rotY(y)·rotX(x)} from the bone's current rotation. */
	public static Quaternionf localQuat(Bone bone) {
		return localQuat(bone, new Quaternionf());
	}

	/** as {@link #localQuat(Bone)}, but written into the caller's {@code dest} */
	public static Quaternionf localQuat(Bone bone, Quaternionf dest) {
		return dest.rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
	}

	/**
	 * Write a local rotation back onto {@code bone} as the euler triple that composes to it — the one
	 * {@link EulerZyx#near} picks nearest the bone's current angles.
	 */
	public static void writeEulerZYX(Bone bone, Quaternionfc qLocal) {
		// E3 is shared scratch; its three values are copied onto the bone before any other call
		// can reuse it.
		float[] e = EulerZyx.near(qLocal, bone.getRotX(), bone.getRotY(), bone.getRotZ(), E3);
		bone.setRotX(e[0]);
		bone.setRotY(e[1]);
		bone.setRotZ(e[2]);
	}

	/**
	 * The {@code α,β,γ} with {@code R = rotZ(γ)·rotY(β)·rotX(α)} on the principal branch
	 * ({@code β∈[-π/2,π/2]}); at gimbal lock {@code α} is zero.
	 * Returns {@code [α,β,γ]}.
	 */
	public static float[] eulerZYX(Quaternionf q) {
		Matrix3f m = q.get(new Matrix3f());
		// JOML names entries mColumnRow, so r20, row 2 column 0, is m02.
		float r20 = m.m02, r21 = m.m12, r22 = m.m22, r10 = m.m01, r00 = m.m00, r01 = m.m10, r11 = m.m11;
		final float gimbal = 1.0e-4f;
		// Clamped because rounding can push -r20 just past ±1, and asin would then return NaN.
		float beta = (float) Math.asin(Math.max(-1.0f, Math.min(1.0f, -r20)));
		float alpha, gamma;
		// cos(beta) near zero means beta is within about 1e-4 rad of ±π/2. At that point alpha and
		// gamma share one axis and cannot be separated.
		if (Math.abs(Math.cos(beta)) > gimbal) {
			alpha = (float) Math.atan2(r21, r22);
			gamma = (float) Math.atan2(r10, r00);
		} else {
			// At gimbal lock gamma takes the whole combined turn about the shared axis.
			alpha = 0.0f;
			gamma = (float) Math.atan2(-r01, r11);
		}
		return new float[]{alpha, beta, gamma};
	}

	/** The pure rotation in a matrix's upper-left 3×3, as a quaternion. */
	public static Quaternionf orthonormalRotation(Matrix4f m) {
		return orthonormalRotation(m, new Quaternionf());
	}

	/**
	 * The rotation of a matrix's upper-left 3×3 — divided by the length of its first column, then
	 * normalized — as a quaternion into {@code dest}.
	 */
	public static Quaternionf orthonormalRotation(Matrix4fc m, Quaternionf dest) {
		// M3 is shared scratch, so this is not safe across threads.
		final Matrix3f r = m.get3x3(M3);
		// This is the length of the first column only. getNormalizedRotation then normalizes each
		// column, which absorbs non-uniform scale.
		float s = (float) Math.sqrt(r.m00 * r.m00 + r.m01 * r.m01 + r.m02 * r.m02);
		// A zero-length column skips the divide so no infinities enter the matrix.
		if (s > 1e-6f) {
			r.scale(1.0f / s);
		}
		return r.getNormalizedRotation(dest);
	}

	private static final Matrix3f M3 = new Matrix3f();
	private static final float[] E3 = new float[3];
	// shared scratch for aimed/lockWorldOrientation/aimBone: not safe across threads
	private static final Vector3f V_A = new Vector3f(), V_B = new Vector3f();
	private static final Quaternionf Q_A = new Quaternionf(), Q_B = new Quaternionf(),
			Q_C = new Quaternionf(), Q_D = new Quaternionf();
}
