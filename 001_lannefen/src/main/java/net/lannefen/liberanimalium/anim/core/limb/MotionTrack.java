package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.rig.Ease;

/**
 * One eased kinematic track: a position anchor with an eased velocity and acceleration.
 * The velocity lags the raw first difference on a time constant; the acceleration eases
 * toward the velocity's difference quotient by the same factor.
 */
public final class MotionTrack {

    /** The anchor — the last sampled position. */
    private double px, py, pz;
    private boolean anchored, moving;
    /** The eased velocity, per unit of {@code dt}. */
    private double vx, vy, vz;
    /** The eased acceleration. */
    private double ax, ay, az;

    /** Forget the anchor and both derivatives. */
    public void reset() {
        anchored = false;
        moving = false;
        vx = vy = vz = 0.0;
        ax = ay = az = 0.0;
    }

    /**
     * Adopt the position as the anchor without touching the derivatives.
     */
    public void anchor(double x, double y, double z) {
        px = x; py = y; pz = z;
        anchored = true;
    }

    /**
     * Advance toward a freshly sampled position: the first call only anchors, the second takes
     * the raw velocity, and later calls ease the velocity and acceleration toward the raw
     * differences with time constant {@code smoothTicks} (near-instant while
     * {@link Smoothing#on} is off).
     */
    public void step(double x, double y, double z, double dt, double smoothTicks) {
        // The first call only anchors. The derivatives keep whatever they held, so call reset
        // first when they are stale.
        if (!anchored) { anchor(x, y, z); return; }
        double jx = x - px, jy = y - py, jz = z - pz;
        if (!moving) {
            // This takes the raw velocity; acceleration is left as it was. Every step divides by
            // dt, so dt must not be zero.
            vx = jx / dt; vy = jy / dt; vz = jz / dt;
            moving = true;
        } else {
            // The time constant never falls below 0.001, so turning smoothing off still hands
            // Ease.lag a positive value.
            double tau = Math.max(0.001, Smoothing.on ? smoothTicks : 0.0);
            double alpha = Ease.lag(dt, tau);
            double nvx = vx + alpha * (jx / dt - vx);
            double nvy = vy + alpha * (jy / dt - vy);
            double nvz = vz + alpha * (jz / dt - vz);
            // This must read vx before the assignment below, because acceleration eases toward the
            // change from the old velocity to the new one.
            ax += alpha * ((nvx - vx) / dt - ax);
            ay += alpha * ((nvy - vy) / dt - ay);
            az += alpha * ((nvz - vz) / dt - az);
            vx = nvx; vy = nvy; vz = nvz;
        }
        // The anchor is moved only after the differences are taken from the old one.
        anchor(x, y, z);
    }

    public double x() { return px; }
    public double y() { return py; }
    public double z() { return pz; }
    public double vx() { return vx; }
    public double vy() { return vy; }
    public double vz() { return vz; }
    public double ax() { return ax; }
    public double ay() { return ay; }
    public double az() { return az; }

    /** The eased acceleration's component along a unit 3-vector. */
    public double accelAlong(double ux, double uy, double uz) { return ax * ux + ay * uy + az * uz; }
}
