package net.lannefen.liberanimalium.ride.render;

/**
 * The rider's look vector, expressed in the mount's frame as yaw/pitch degrees.
 */
public final class RiderLook {

    private RiderLook() {}

    public static final int YAW = 0;
    public static final int PITCH = 1;

    /**
     * About 0.7071. A mount whose up has a world-y below this is tilted more than 45° from world
     * up.
     */
    private static final double UPRIGHT = Math.cos(Math.toRadians(45.0));

    /**
     * The look, in the mount's frame: {@code out[YAW]} and {@code out[PITCH]} in degrees.
     *
     * <p>Pure math: the caller passes the host basis {@code (fwd, right, up)}.
     */
    public static void inFrame(double worldYawDeg, double worldPitchDeg,
                                double[] fwd, double[] right, double[] up, double[] out) {
        double yaw = Math.toRadians(worldYawDeg);
        double pitch = Math.toRadians(worldPitchDeg);

        // Vanilla look vector: (-sin(yaw)·cos(pitch), -sin(pitch), cos(yaw)·cos(pitch)).
        double sy = Math.sin(yaw), cy = Math.cos(yaw);
        double sp = Math.sin(pitch), cp = Math.cos(pitch);
        double lx = -sy * cp, ly = -sp, lz = cy * cp;
        // Horizontal axis perpendicular to the look's yaw.
        double rx = -cy, rz = -sy;

        double localFwd = lx * fwd[0] + ly * fwd[1] + lz * fwd[2];
        double localRight = lx * right[0] + ly * right[1] + lz * right[2];
        double localUp = lx * up[0] + ly * up[1] + lz * up[2];

        double rf = rx * fwd[0] + rz * fwd[2];
        double rr = rx * right[0] + rz * right[2];

        // The perpendicular axis keeps the yaw defined when the look points straight up or down.
        // On a steeply tilted mount its sign is turned to agree with the look.
        double side = rr;
        double along = -rf;
        // The flip needs both conditions: more than 45° of tilt, and the look's in-plane direction
        // against the perpendicular term.
        if (up[1] < UPRIGHT && localFwd * side + localRight * along < 0.0) {
            side = -side;
            along = -along;
        }
        // The pitch below is negated to keep the vanilla sign: a look along the mount's up
        // (localUp = 1) gives -90.
        out[YAW] = Math.toDegrees(Math.atan2(localRight + along, localFwd + side));
        // Clamp to [-1, 1] against rounding before asin.
        out[PITCH] = -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, localUp))));
    }
}
