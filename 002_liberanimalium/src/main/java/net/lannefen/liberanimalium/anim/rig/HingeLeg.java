package net.lannefen.liberanimalium.anim.rig;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Geometry for two-segment hinge legs: horizontal reach, learning the hinge axis from a bent pose, the
 * fold angle for a hip-to-foot distance, and rotating the foot about the hinge.
 */
public final class HingeLeg {

	private HingeLeg() {}

	/** Smallest interior knee angle the fold allows (radians). */
	public static final float FOLD_MIN = (float) Math.toRadians(20.0);

	/** Hinge-axis learn confidence (min |u x v| / |u| |v|). */
	public static final float BEND_KNOWN_SIN = 0.2f;

	/**
	 * These scratch objects are shared by every call, so the methods must not run concurrently.
	 * None of them returns one of these objects.
	 */
	private static final Quaternionf Q = new Quaternionf();
	private static final Vector3f U = new Vector3f(), V = new Vector3f(), N = new Vector3f();

	/** Horizontal distance at which a leg of length {@code leg}, with 0.985 slack, reaches down by
	 *  {@code drop}; 0 when the drop exceeds it. */
	public static double reach(double leg, double drop) {
		// For example, leg 2 with drop 1 gives s = 1.97 and a reach of sqrt(3.8809 - 1) ≈ 1.70.
		double s = 0.985 * leg;
		return Math.sqrt(Math.max(0, s * s - drop * drop));
	}

	/**
	 * Learn the hinge axis in the parent frame from the pose, but only when the segments are clearly bent:
	 * a near-collinear pose has a near-zero u x v whose sign is unreliable. Returns true when the axis was
	 * learned, otherwise {@code soFar}.
	 */
	public static boolean observe(Vector3fc hip, Vector3fc knee, Vector3fc foot, Quaternionfc parent,
			Vector3f outHingePar, boolean soFar) {
		Vector3f u = U.set(knee).sub(hip), v = V.set(foot).sub(knee), n = u.cross(v, N);
		float l = u.length() * v.length();
		// The ratio is the sine of the angle between the segments, so 0.2 requires a bend of about
		// 11.5 degrees.
		if (l < 1e-9f || n.length() < BEND_KNOWN_SIN * l) return soFar; // too straight: keep what is known
		// Conjugation inverts the rotation only when parent is a unit quaternion.
		Q.set(parent).conjugate().transform(n.normalize(), outHingePar); // world to parent local
		return true;
	}

	/**
	 * Rotation about the hinge that brings the knee to the interior angle for a hip-to-foot distance of
	 * {@code dist} (clamped to the chain): the angle comes from the law of cosines, clamped at
	 * {@link #FOLD_MIN}, and the result is the current interior angle minus that one.
	 */
	public static float fold(Vector3fc hip, Vector3fc knee, Vector3fc foot, Vector3fc hingeWorld,
			float len0, float len1, float dist) {
		float reach = 0.985f * (len0 + len1);
		// The floor keeps dd just above |len0 - len1| so cosD stays under 1. The ceiling keeps the
		// leg short of straight. For example, len0 = len1 = 1 and dist 3 give dd = 1.97, cosD ≈
		// -0.940 and about 160 degrees.
		float dd = Math.max(Math.abs(len0 - len1) + 1e-4f, Math.min(dist, reach));
		float cosD = (len0 * len0 + len1 * len1 - dd * dd) / (2 * len0 * len1);
		// The clamp absorbs float rounding that could push cosD outside [-1, 1] and make acos
		// return NaN.
		float desired = (float) Math.acos(Math.max(-1f, Math.min(1f, cosD)));
		desired = Math.max(desired, FOLD_MIN);
		Vector3f u = U.set(knee).sub(hip), v = V.set(foot).sub(knee);
		// This is a signed bend about hingeWorld: 0 when the leg is straight.
		float straightBend = (float) Math.atan2(u.cross(v, N).dot(hingeWorld), u.dot(v));
		float interior = (float) Math.PI - straightBend;
		// The result is 0 when the knee already has the wanted interior angle.
		return interior - desired;
	}

	/** Rotate the foot about the hinge axis through the knee by {@code phi}. */
	public static Vector3f footAt(Vector3fc knee, Vector3fc foot, Vector3fc hingeWorld, float phi, Vector3f out) {
		out.set(foot).sub(knee);
		Q.rotationAxis(phi, hingeWorld).transform(out);
		return out.add(knee);
	}
}
