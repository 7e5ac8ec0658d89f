package net.lannefen.liberanimalium.ride.render;

import java.util.Arrays;

import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.rig.MotionTrack;

/**
 * How the rider's body reads against the saddle: the mount's acceleration and the slope of its
 * orientation, expressed in the mount's own forward/right/up basis.
 *
 * <p>Two tracks are followed: the mount's position ({@code x, y, z}) and a rider-local body
 * offset ({@code ox, oy, oz}). Their summed acceleration, divided by gravity and negated, is the
 * {@link #accelForward() accel}; the tilt of the host basis against world up is the
 * {@link #gravityForward() gravity}; their sum is the {@link #loadForward() load}. The
 * {@link #bob()} is the offset's distance along the host up from a slowly lagged reference.
 */
public final class RiderLoad {

    /** The mount's motion. */
    private final MotionTrack body = new MotionTrack();
    /** A rider-local body offset. */
    private final MotionTrack offset = new MotionTrack();
    /** World-space acceleration of {@link #body} plus {@link #offset}. */
    private double ax, ay, az;
    /**
     * Length of the summed velocity of both tracks.
     */
    private double speed;
    /** The body offset on a slow timescale — the bob's reference. */
    private double mx, my, mz;
    /**
     * False until the first update after construction or reset(); that update only anchors the
     * tracks and seeds the bob reference, so every output is zero.
     */
    private boolean primed;
    private double lastT;

    private double bob;

    private final double[] load = new double[3];
    private final double[] accel = new double[3];
    private final double[] gravity = new double[3];

    /**
     * Leaves the bob reference and lastT alone: with primed false, the next update re-seeds both
     * from its own sample.
     */
    public void reset() {
        primed = false;
        body.reset();
        offset.reset();
        ax = ay = az = 0;
        speed = 0;
        bob = 0;
        java.util.Arrays.fill(load, 0);
        java.util.Arrays.fill(accel, 0);
        java.util.Arrays.fill(gravity, 0);
    }

    /**
     * @param t       the sample time, in mount ticks.
     * @param x,y,z   the mount's interpolated world position.
     * @param fwd,right,up unit vectors of the host basis.
     * @param smoothTicks the mount track's smoothing timescale in ticks.
     */
    public void update(double t, double x, double y, double z,
                       double[] fwd, double[] right, double[] up, double smoothTicks) {
        // With a zero offset, only the mount's track adds acceleration and speed.
        update(t, x, y, z, 0, 0, 0, fwd, right, up, smoothTicks);
    }

    /**
     * @param ox,oy,oz a rider-local body offset; it is tracked on its own fixed timescale and
     *                its acceleration adds to the mount's.
     */
    public void update(double t, double x, double y, double z, double ox, double oy, double oz,
                       double[] fwd, double[] right, double[] up, double smoothTicks) {
        if (primed) {
            double dt = t - lastT;
            if (dt < -1.0e-6) {
                // Time went backwards: re-anchor on this sample without stepping the tracks.
                lastT = t;
                body.anchor(x, y, z);
                offset.anchor(ox, oy, oz);
                project(fwd, right, up);
                return;
            }
            if (dt > 1.0e-6) {
                // A long gap or a jump of more than 8 blocks is a discontinuity (re-mount,
                // teleport), not motion: discard the tracks and start again from this sample.
                double jx = (x + ox) - (body.x() + offset.x());
                double jy = (y + oy) - (body.y() + offset.y());
                double jz = (z + oz) - (body.z() + offset.z());
                // Both tests are squared to skip a square root. Example: a jump of (6, 0, 6) gives
                // 72 > 64 and resets. reset() clears primed, so the code below re-seeds the bob
                // reference and re-anchors on this sample.
                if (dt > RiderTuning.FRESH_MOUNT_GAP_TICKS
                        || jx * jx + jy * jy + jz * jz > RiderTuning.MAX_SEAT_JUMP_BLOCKS * RiderTuning.MAX_SEAT_JUMP_BLOCKS) {
                    reset();
                } else {
                    body.step(x, y, z, dt, smoothTicks);
                    // The offset track uses its own fixed 0.25-tick timescale, whatever
                    // smoothTicks is.
                    offset.step(ox, oy, oz, dt, RiderTuning.OFFSET_SMOOTHING_TICKS);
                    ax = body.ax() + offset.ax();
                    ay = body.ay() + offset.ay();
                    az = body.az() + offset.az();
                    double vx = body.vx() + offset.vx(), vy = body.vy() + offset.vy(), vz = body.vz() + offset.vz();
                    speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    // The bob's slow reference lags the body offset.
                    double beta = Ease.lag(dt, RiderTuning.BOB_AVERAGE_TICKS);
                    // Each coordinate moves the fraction beta of the way toward the current
                    // offset.
                    mx += beta * (ox - mx);
                    my += beta * (oy - my);
                    mz += beta * (oz - mz);
                }
            } else {
                // No time has passed: keep the tracks and the anchor as they are.
                project(fwd, right, up);
                return;
            }
        }

        // Seed the slow bob reference from the first sample.
        if (!primed) {
            mx = ox;
            my = oy;
            mz = oz;
        }
        // Every path that steps or restarts ends here. This sample becomes the anchor, and lastT
        // the time the next dt is measured from.
        primed = true;
        lastT = t;
        body.anchor(x, y, z);
        offset.anchor(ox, oy, oz);
        project(fwd, right, up);
    }

    private void project(double[] fwd, double[] right, double[] up) {
        // The unit of the reaction. Example: an acceleration of 0.04 along fwd gives accelForward
        // = -0.5.
        final double g = RiderTuning.ONE_G;
        // Body offset against its slow reference, along the host up.
        bob = (offset.x() - mx) * up[0] + (offset.y() - my) * up[1] + (offset.z() - mz) * up[2];

        // The reaction to the tracked acceleration, in units of gravity, in the host basis.
        double mFwd = -dot(ax, ay, az, fwd) / g;
        double mSide = -dot(ax, ay, az, right) / g;
        double mUp = -dot(ax, ay, az, up) / g;
        accel[0] = mFwd;
        accel[1] = mSide;
        accel[2] = mUp;
        // Gravity read straight off the host orientation: zero on a level mount.
        gravity[0] = -fwd[1];
        gravity[1] = -right[1];
        gravity[2] = 1.0 - up[1];
        for (int i = 0; i < 3; i++) load[i] = accel[i] + gravity[i];
    }

    private static double dot(double x, double y, double z, double[] v) {
        return x * v[0] + y * v[1] + z * v[2];
    }

    /**
     * Zero until an update after construction or reset() has run project().
     */
    public double loadForward()     { return load[0]; }
    public double loadRight()       { return load[1]; }
    public double loadUp()          { return load[2]; }
    /** Reaction to the tracked acceleration, in units of gravity, along the host axes. */
    public double accelForward()    { return accel[0]; }
    public double accelRight()      { return accel[1]; }
    public double accelUp()         { return accel[2]; }
    /** Tilt of the host forward axis against world up. */
    public double gravityForward()  { return gravity[0]; }
    /** Tilt of the host right axis against world up. */
    public double gravityRight()    { return gravity[1]; }
    /** How far the host up axis is from world up. */
    public double gravityUp()       { return gravity[2]; }
    /**
     * Signed body offset along the host up, measured from its slowly lagged reference.
     */
    public double bob()             { return bob; }
    /**
     * Speed of the summed tracks.
     */
    public double speed()           { return speed; }
}
