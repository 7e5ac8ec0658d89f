package net.lannefen.liberanimalium.anim.core.math;

/**
 * 3×3 rotation matrices as row-major {@code double[9]}, for turning a bone through its parents'
 * frame: a bone's rotation is {@code Rz · Ry · Rx} of its Euler angles (radians), as the rig
 * composes it.
 */
public final class LookFrame {

    private LookFrame() {}

    /** No turn. Shared: never write into it. */
    public static final double[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** The rotation {@code Rz(z) · Ry(y) · Rx(x)}. */
    public static double[] of(double x, double y, double z) {
        double cx = Math.cos(x), sx = Math.sin(x);
        double cy = Math.cos(y), sy = Math.sin(y);
        double cz = Math.cos(z), sz = Math.sin(z);
        return new double[]{
                cy * cz, sx * sy * cz - cx * sz, cx * sy * cz + sx * sz,
                cy * sz, sx * sy * sz + cx * cz, cx * sy * sz - sx * cz,
                -sy, sx * cy, cx * cy};
    }

    /** A turn of {@code angle} radians about y. */
    public static double[] rotY(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new double[]{c, 0, s, 0, 1, 0, -s, 0, c};
    }

    /** A turn of {@code angle} radians about x. */
    public static double[] rotX(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new double[]{1, 0, 0, 0, c, -s, 0, s, c};
    }

    /** {@code a · b}. */
    public static double[] mul(double[] a, double[] b) {
        double[] out = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                out[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
            }
        }
        return out;
    }

    /** The transpose, which for a rotation is its inverse. */
    public static double[] transpose(double[] m) {
        return new double[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    /** {@code m · v} for a 3-vector. */
    public static double[] apply(double[] m, double[] v) {
        return new double[]{
                m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
                m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
                m[6] * v[0] + m[7] * v[1] + m[8] * v[2]};
    }

    /**
     * The part of a look turn (yaw about y, then pitch about x, radians) between the fractions
     * {@code from} and {@code to} of the whole: {@code L(to) · L(from)ᵀ}, so the slices of
     * consecutive fractions chain to the whole turn.
     */
    public static double[] share(double yaw, double pitch, double from, double to) {
        double[] start = mul(rotY(yaw * from), rotX(pitch * from));
        double[] end = mul(rotY(yaw * to), rotX(pitch * to));
        return mul(end, transpose(start));
    }

    /**
     * A bone's Euler angles after {@code part} (a turn given in the frame above the parents) is
     * applied to it: the bone's rotation {@code R} becomes {@code frameᵀ · part · frame · R}.
     *
     * @param frame the chained rotations of the bone's parents
     * @return {@code {x, y, z}} in radians, in the rig's {@code Rz · Ry · Rx} order
     */
    public static float[] turn(double[] frame, double x, double y, double z, double[] part) {
        double[] local = of(x, y, z);
        double[] turned = mul(transpose(frame), mul(part, mul(frame, local)));
        return euler(turned);
    }

    /** Euler angles {@code {x, y, z}} of {@code Rz · Ry · Rx}. */
    public static float[] euler(double[] m) {
        double sy = -m[6];
        if (sy > 1.0) sy = 1.0;
        if (sy < -1.0) sy = -1.0;
        double y = Math.asin(sy);
        double x, z;
        if (Math.abs(m[6]) < 0.9999999) {
            x = Math.atan2(m[7], m[8]);
            z = Math.atan2(m[3], m[0]);
        } else {
            // Gimbal lock: z is folded into x.
            z = 0.0;
            x = Math.atan2(-m[5], m[4]);
        }
        return new float[]{(float) x, (float) y, (float) z};
    }
}
