package net.lannefen.liberanimalium.anim.core.limb;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One leg as a single-axis knee: the hinge axis is learned from the bones'
 * slant ({@link #observe}), the fold needed for a reach is measured about it
 * ({@link #fold}), and the foot is carried about the knee on it ({@link #footAt}).
 */
public final class HingeLeg {

    private HingeLeg() {}

    /** Smallest knee fold that is ever demanded. */
    public static final float FOLD_MIN = (float) Math.toRadians(20);

    /** Fraction (|cross|/|U||V|) below which the slant is too straight to read, keeping the held hinge. */
    public static final float BEND_KNOWN_SIN = 0.2f;

    /**
     * This scratch is shared by every call, so these methods must not run at the same time from
     * more than one thread.
     */
    private static final Quaternionf Q = new Quaternionf();
    private static final Vector3f U = new Vector3f();
    private static final Vector3f V = new Vector3f();
    private static final Vector3f N = new Vector3f();

    /** Horizontal reach left for a leg of {@code length} after a vertical {@code drop}. */
    public static double reach(double length, double drop) {
        // 0.985 keeps the leg just short of full stretch. Length 1 with drop 0.6 gives sqrt(0.985²
        // − 0.36) ≈ 0.781. A drop at or beyond 0.985·length gives 0.
        double s = 0.985 * length;
        return Math.sqrt(Math.max(0.0, s * s - drop * drop));
    }

    /**
     * Learn the hinge axis from the bones' slant, in the parent's frame. When the
     * leg is nearly straight there is nothing to read and the held axis stays.
     * Returns whether an axis is known.
     *
     * @param parent the parent's world rotation; its conjugate lands the axis in the parent's frame.
     */
    public static boolean observe(Vector3fc hip, Vector3fc knee, Vector3fc foot,
                                  Quaternionfc parent, Vector3f hinge, boolean known) {

        Vector3f u = U.set(knee).sub(hip);
        Vector3f v = V.set(foot).sub(knee);
        Vector3f n = u.cross(v, N);
        float lengths = u.length() * v.length();
        // Since |n| = |u||v|·sinθ, this reads the axis only when the bones bend more than
        // asin(0.2), about 11.5°. Zero-length bones keep the held axis.
        if (lengths < 1e-9f || n.length() < BEND_KNOWN_SIN * lengths) return known;
        n.normalize();
        // For a unit quaternion the conjugate is its inverse, so this maps the world axis into the
        // parent's frame.
        Q.set(parent).conjugate().transform(n, hinge);
        return true;
    }

    /**
     * How far the angle at {@code knee} exceeds the angle a two-bone chain
     * {@code l1}+{@code l2} would fold to at reach {@code distance}, measured
     * about {@code hinge}. Positive closes the knee.
     */
    public static float fold(Vector3fc hip, Vector3fc knee, Vector3fc foot,
                             Vector3fc hinge, float l1, float l2, float distance) {
        float straight = 0.985f * (l1 + l2);
        // d is held within the reachable range. That keeps the cosine valid, and the clamp below
        // absorbs rounding.
        float d = Math.max(Math.abs(l1 - l2) + 1e-4f, Math.min(distance, straight));
        // This is the law of cosines for the interior knee angle. With l1 = l2 = d = 1, cos is
        // 0.5, which gives 60°.
        float cos = (l1 * l1 + l2 * l2 - d * d) / (2 * l1 * l2);
        float wanted = (float) Math.acos(Math.max(-1f, Math.min(1f, cos)));
        wanted = Math.max(wanted, FOLD_MIN);
        Vector3f u = U.set(knee).sub(hip);
        Vector3f v = V.set(foot).sub(knee);
        float bend = (float) Math.atan2(u.cross(v, N).dot(hinge), u.dot(v));
        // bend is the signed turn from the upper to the lower bone about hinge. A straight leg has
        // bend 0, so now is π.
        float now = (float) Math.PI - bend;
        return now - wanted;
    }

    /**
     * The foot rotated by {@code phi} about {@code hinge} through the knee; its
     * distance from the knee is unchanged.
     */
    public static Vector3f footAt(Vector3fc knee, Vector3fc foot,
                                  Vector3fc hinge, float phi, Vector3f dest) {
        Vector3f v = dest.set(foot).sub(knee);
        Q.rotationAxis(phi, hinge).transform(v);
        return v.add(knee);
    }
}
