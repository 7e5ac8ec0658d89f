package net.lannefen.liberanimalium.anim.core.rig;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Forward kinematics OVER A POSE: a bone's local transform built from its pose channels, and a
 * whole model's transforms built from those.
 */
public final class PoseFk {

	private PoseFk() {
	}

	/**
	 * Every bone's model transform over this pose, written into {@code out} in place, in the rig's bone
	 * order (a parent must come before its children). Every index is written, hidden bones included.
	 */
	public static void model(Pose pose, Matrix4f[] out) {
		// This is a single pass. A child listed before its parent would read that parent's stale
		// entry from out.
		Rig rig = pose.rig();
		for (RigBone bone : rig.bones()) {
			// Roots compose onto the identity. Every out entry must already be a Matrix4f, since
			// it is filled in place.
			Matrix4fc parent = bone.parent() < 0 ? IDENTITY : out[bone.parent()];
			mulLocal(parent, bone, pose, out[bone.index()]);
		}
	}

	/** a bone's local transform concatenated onto {@code parent} — from the bone's own pose. */
	public static Matrix4f mulLocal(Matrix4fc parent, Bone b, Matrix4f dest) {
		return mulLocal(parent, b.rig(), b.pose(), dest);
	}

	/** {@link #mulLocal(Matrix4fc, Bone, Matrix4f)} from a pose row directly */
	public static Matrix4f mulLocal(Matrix4fc parent, RigBone bone, Pose pose, Matrix4f dest) {
		int b = bone.index();
		return mulLocal(parent, bone, pose.get(b, Pose.ROT_X), pose.get(b, Pose.ROT_Y), pose.get(b, Pose.ROT_Z), pose.get(b, Pose.POS_X), pose.get(b, Pose.POS_Y), pose.get(b, Pose.POS_Z),
				pose.get(b, Pose.SCALE_X), pose.get(b, Pose.SCALE_Y), pose.get(b, Pose.SCALE_Z), dest);
	}

	/**
	 * a bone's local transform concatenated onto {@code parent}: a turn about the pivot offset by the
	 * position, {@code R = Rz(rz)·Ry(ry)·Rx(rx)} with its columns scaled by the scale. Position and pivot
	 * are converted from rig units to blocks (divided by 16).
	 */
	public static Matrix4f mulLocal(Matrix4fc parent, RigBone bone, float rotX, float rotY, float rotZ, float posX, float posY, float posZ, float scx, float scy, float scz, Matrix4f dest) {
		// sine and cosine per angle, skipped for a zero angle
		float sx2, cx2;
		// An exact zero angle skips the trig calls; cosFromSin derives the cosine from the sine
		// without a second trig call.
		if (rotX == 0) {
			sx2 = 0;
			cx2 = 1;
		} else {
			sx2 = org.joml.Math.sin(rotX);
			cx2 = org.joml.Math.cosFromSin(sx2, rotX);
		}
		float sy2, cy2;
		if (rotY == 0) {
			sy2 = 0;
			cy2 = 1;
		} else {
			sy2 = org.joml.Math.sin(rotY);
			cy2 = org.joml.Math.cosFromSin(sy2, rotY);
		}
		float sz2, cz2;
		if (rotZ == 0) {
			sz2 = 0;
			cz2 = 1;
		} else {
			sz2 = org.joml.Math.sin(rotZ);
			cz2 = org.joml.Math.cosFromSin(sz2, rotZ);
		}
		// The columns of R = Rz·Ry·Rx, named mColumnRow as in JOML. For example, column 0 is
		// (cz·cy, sz·cy, -sy).
		final float m00 = cz2 * cy2, m01 = sz2 * cy2, m02 = -sy2;
		final float m10 = cz2 * sy2 * sx2 - sz2 * cx2, m11 = sz2 * sy2 * sx2 + cz2 * cx2, m12 = cy2 * sx2;
		final float m20 = cz2 * sy2 * cx2 + sz2 * sx2, m21 = sz2 * sy2 * cx2 - cz2 * sx2, m22 = cy2 * cx2;
		// the rotation columns scaled by the scale factors
		final float l00 = m00 * scx, l01 = m01 * scx, l02 = m02 * scx;
		final float l10 = m10 * scy, l11 = m11 * scy, l12 = m12 * scy;
		final float l20 = m20 * scz, l21 = m21 * scz, l22 = m22 * scz;
		// the pivot in blocks
		final float px = bone.pivotX() / 16.0F, py = bone.pivotY() / 16.0F, pz = bone.pivotZ() / 16.0F;
		// translation column: the offset pivot less the turned pivot
		final float tx = px - posX / 16.0F, ty = py + posY / 16.0F, tz = pz + posZ / 16.0F;
		// The translation is t minus the turned pivot. With no rotation and unit scale the pivot
		// cancels, leaving (-posX, posY, posZ) / 16. Example: pos (16, 0, 0) gives (-1, 0, 0).
		float l30 = tx - (l00 * px + l10 * py + l20 * pz), l31 = ty - (l01 * px + l11 * py + l21 * pz),
				l32 = tz - (l02 * px + l12 * py + l22 * pz);
		// world = parent · local, written fully in terms of the parent's columns
		final float p00 = parent.m00(), p01 = parent.m01(), p02 = parent.m02();
		final float p10 = parent.m10(), p11 = parent.m11(), p12 = parent.m12();
		final float p20 = parent.m20(), p21 = parent.m21(), p22 = parent.m22();
		final float p30 = parent.m30(), p31 = parent.m31(), p32 = parent.m32();
		// dest may be the same object as parent, because every parent entry was read above. The
		// bottom row is fixed at (0, 0, 0, 1), which treats parent as affine.
		return dest.set(p00 * l00 + p10 * l01 + p20 * l02, p01 * l00 + p11 * l01 + p21 * l02, p02 * l00 + p12 * l01 + p22 * l02, 0,
				p00 * l10 + p10 * l11 + p20 * l12, p01 * l10 + p11 * l11 + p21 * l12, p02 * l10 + p12 * l11 + p22 * l12, 0,
				p00 * l20 + p10 * l21 + p20 * l22, p01 * l20 + p11 * l21 + p21 * l22, p02 * l20 + p12 * l21 + p22 * l22, 0,
				p00 * l30 + p10 * l31 + p20 * l32 + p30, p01 * l30 + p11 * l31 + p21 * l32 + p31, p02 * l30 + p12 * l31 + p22 * l32 + p32, 1);
	}

	/**
	 * Shared and never written; model() passes it only as a parent.
	 */
	private static final Matrix4fc IDENTITY = new Matrix4f().identity();
}
