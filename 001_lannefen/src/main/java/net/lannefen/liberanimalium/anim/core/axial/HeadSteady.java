package net.lannefen.liberanimalium.anim.core.axial;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * <h2>Counter-rotation, taken whole.</h2>
 *
 * <p>Holds a world rotation that follows the goal through a damped spring, and reports the held
 * rotation's offset from the goal, limited to {@code reach}.
 */
public final class HeadSteady {

    /** The held world rotation and its angular velocity as a rotation vector. */
    private final Quaterniond held = new Quaterniond();
    private final Vector3d spin = new Vector3d();
    private final Quaterniond offNow = new Quaterniond();
    private final Quaterniond offBefore = new Quaterniond();
    /**
     * Stays false until the first step, which snaps the held rotation to the goal.
     */
    private boolean primed;

    public void reset() {
        primed = false;
        spin.zero();
        offNow.identity();
        offBefore.identity();
    }

    /**
     * One tick toward the goal. {@code frequency} is Hz at 20 ticks/second, {@code damping} the
     * unitless ζ, {@code reach} the largest angle, in radians, the held rotation may depart from the goal.
     * Until primed, or with no positive frequency, the held rotation snaps to the goal.
     */
    public void step(Quaterniondc goal, double frequency, double damping, double reach) {
        // Shifted first, even on a snap, so offset() always spans the last tick.
        offBefore.set(offNow);

        // !(frequency > 0) also catches NaN.
        if (!primed || !(frequency > 0.0)) {
            held.set(goal);
            spin.zero();
            offNow.identity();
            primed = true;
            return;
        }

        // w is the angular frequency per tick. At 2 Hz it is 0.628, which gives 3 substeps of
        // about 0.209 each.
        double w = 2.0 * Math.PI * frequency / 20.0;
        // Keeps each substep at or below 0.25 of w.
        int subSteps = Math.max(1, (int) Math.ceil(w / 0.25));
        double dt = w / subSteps;
        for (int i = 0; i < subSteps; i++) {
            // The error from the held rotation to the goal.
            Vector3d error = rotationVector(new Quaterniond(goal).mul(new Quaterniond(held).conjugate()));
            // Damp the spin by ζ, then accelerate it by the error.
            spin.mul(Math.max(0.0, 1.0 - 2.0 * damping * dt)).add(error.mul(dt * dt));
            // premul applies the spin in world space. normalize keeps rounding from drifting off
            // unit length.
            held.premul(exp(spin)).normalize();
        }

        // The held rotation's offset from the goal.
        Quaterniond off = new Quaterniond(held).mul(new Quaterniond(goal).conjugate());
        Vector3d v = rotationVector(off);
        double angle = v.length();
        if (angle > 1e-9) {
            double kept = Math.min(angle, reach);
            if (kept < angle) {
                v.mul(kept / angle);
                off = exp(v);
                // Pull the held rotation back onto the boundary and scale the spin alike.
                held.set(off).mul(goal);
                spin.mul(kept / angle);
            }
        }
        offNow.set(off);
    }

    public Quaterniond offset(float partialTick, Quaterniond dest) {
        // Interpolates from the previous tick's offset to the current one.
        return offBefore.slerp(offNow, partialTick, dest);
    }

    /** The rotation vector (axis times angle) of {@code q}, taking the shorter arc. */
    static Vector3d rotationVector(Quaterniond q) {
        Quaterniond u = new Quaterniond(q);
        // q and -q are the same rotation. Taking w ≥ 0 keeps the angle at or below π.
        if (u.w < 0.0) u.set(-u.x, -u.y, -u.z, -u.w);
        double s = Math.sqrt(u.x * u.x + u.y * u.y + u.z * u.z);
        // Near identity, 2·xyz is the small-angle value and avoids dividing by a vanishing s.
        if (s < 1e-12) return new Vector3d(2.0 * u.x, 2.0 * u.y, 2.0 * u.z);
        double angle = 2.0 * Math.atan2(s, u.w);
        return new Vector3d(u.x, u.y, u.z).mul(angle / s);
    }

    static Quaterniond exp(Vector3d v) {
        double angle = v.length();
        // This is the first-order small-angle form, renormalized to unit length.
        if (angle < 1e-12) return new Quaterniond(v.x * 0.5, v.y * 0.5, v.z * 0.5, 1.0).normalize();
        return new Quaterniond().fromAxisAngleRad(v.x / angle, v.y / angle, v.z / angle, angle);
    }
}
