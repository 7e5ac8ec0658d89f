package net.lannefen.liberanimalium.anim.core.axial;

import org.joml.Matrix3f;
import org.joml.Quaternionfc;

/**
 * <h2>Angles that continue from the last frame.</h2>
 *
 * <p>Recovers an Euler angle triple from a rotation and, of the two equivalent triples, returns the one
 * nearest a reference triple, each angle unwrapped by whole turns toward its reference.
 */
public final class EulerZyx {

    private EulerZyx() {}

    /** {@code out} becomes the angle triple of {@code q} nearest ({@code nearX, nearY, nearZ}). */
    public static float[] near(Quaternionfc q, float nearX, float nearY, float nearZ, float[] out) {
        // Shares the recovery with the entry-based overload below.
        Matrix3f m = q.get(new Matrix3f());
        return near(
            m.m00, m.m10, m.m01, m.m11, m.m02, m.m12, m.m22,
            nearX, nearY, nearZ, out
        );
    }

    /**
     * The shared implementation, from the rotation's matrix entries. Off the gimbal pole there are two
     * exact triples, and the one closer to the reference by squared difference is chosen; on the pole
     * only the combination of the outer angles is defined, and x is pinned to the reference.
     */
    public static float[] near
    (
        double r00, double r01, double r10, double r11, double r20, double r21, double r22,
        double nearX, double nearY, double nearZ, float[] out
    ) {
        // The value is clamped because rounding can push -r20 just past ±1, where asin would
        // return NaN.
        double beta = Math.asin(Math.max(-1.0, Math.min(1.0, -r20)));
        double x, y, z, ax, ay, az;
        // When cos(beta) is near zero, y is near ±90°, the gimbal pole.
        if (Math.cos(beta) > 1e-4) {
            x = Math.atan2(r21, r22);
            z = Math.atan2(r10, r00);
            y = beta;
            // (x + π, π - β, z + π) is the other triple for the same rotation.
            ax = x + Math.PI; ay = Math.PI - beta; az = z + Math.PI;
        } else {
            // Gimbal lock: only the combination of x and z is defined; x follows the reference.
            double d = Math.atan2(-r01, r11);
            x = nearX;
            y = beta;
            // Only z - x or z + x is fixed here, depending on which pole this is.
            z = beta > 0 ? d + nearX : d - nearX;
            // The mirror equals the direct triple here, so the direct one is chosen.
            ax = x; ay = beta; az = z;
        }
        x = unwrap(x, nearX);
        y = unwrap(y, nearY);
        z = unwrap(z, nearZ);
        ax = unwrap(ax, nearX);
        ay = unwrap(ay, nearY);
        az = unwrap(az, nearZ);
        double direct = sq(x - nearX) + sq(y - nearY) + sq(z - nearZ);
        double mirror = sq(ax - nearX) + sq(ay - nearY) + sq(az - nearZ);
        // Ties go to the direct triple.
        boolean useDirect = direct <= mirror;
        out[0] = (float) (useDirect ? x : ax);
        out[1] = (float) (useDirect ? y : ay);
        out[2] = (float) (useDirect ? z : az);
        return out;
    }

    private static double unwrap(double value, double near) {
        double turn = Math.PI * 2.0;
        // Shifts by whole turns toward near. For value -3.0 and near 3.2, rint(6.2 / 6.283) = 1,
        // which gives 3.283.
        return value + turn * Math.rint((near - value) / turn);
    }

    private static double sq(double d) {
        return d * d;
    }
}
