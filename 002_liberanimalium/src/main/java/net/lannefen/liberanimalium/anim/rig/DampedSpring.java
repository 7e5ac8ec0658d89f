package net.lannefen.liberanimalium.anim.rig;

/**
 * A signed scalar moving toward a target under a damped spring, solved in closed form so the motion is the
 * same curve at any frame rate.
 */
public final class DampedSpring {
    private double value;
    private double velocity;

    public double value() {
        return value;
    }

    public double velocity() {
        return velocity;
    }

    public void reset(double to) {
        value = to;
        velocity = 0;
    }

    /** Add a signed impulse to the current velocity, units per second. */
    public void kick(double unitsPerSecond) {
        // A non-finite impulse is ignored, so a kick can never turn the velocity into NaN or
        // infinity.
        if (Double.isFinite(unitsPerSecond)) velocity += unitsPerSecond;
    }

    /**
     * Advance toward the target.
     *
     * @param seconds     elapsed time; zero or less leaves the value untouched
     * @param frequencyHz spring speed in cycles per second, zero or less leaves the value untouched
     * @param damping     1 is critical (no overshoot), below 1 overshoots and rings, above 1 settles slowly
     * @param limit       the value is clamped to this magnitude; zero or less leaves it open
     */
    public void step(double target, double seconds, double frequencyHz, double damping, double limit) {
        // Written as !(x > 0) so that NaN time or frequency also leaves the state untouched.
        if (!(seconds > 0) || !(frequencyHz > 0)) return;
        // A non-finite target is read as 0, so the spring pulls back to centre rather than
        // producing NaN.
        if (!Double.isFinite(target)) target = 0;
        double w = 2.0 * Math.PI * frequencyHz;
        // Negative damping is read as 0, which rings without decaying.
        double z = Math.max(0, damping);
        double y0 = value - target, v0 = velocity, y, v;
        // Near z = 1 the other two forms divide by wd or by r1 - r2, both of which go to zero. The
        // repeated-root form is used across that band instead.
        if (Math.abs(z - 1) < 1e-4) {
            double e = Math.exp(-w * seconds);
            double c = v0 + w * y0;
            y = (y0 + c * seconds) * e;
            v = (v0 - w * c * seconds) * e;
        } else if (z < 1) {
            double wd = w * Math.sqrt(1 - z * z);
            double e = Math.exp(-z * w * seconds);
            double cos = Math.cos(wd * seconds), sin = Math.sin(wd * seconds);
            y = e * (y0 * cos + (v0 + z * w * y0) / wd * sin);
            v = e * (v0 * cos - (w * w * y0 + z * w * v0) / wd * sin);
        } else {
            // Above critical damping both roots are negative, so both terms decay with no
            // oscillation.
            double s = Math.sqrt(z * z - 1);
            double r1 = -w * (z - s), r2 = -w * (z + s);
            double c1 = (v0 - r2 * y0) / (r1 - r2), c2 = y0 - c1;
            double e1 = Math.exp(r1 * seconds), e2 = Math.exp(r2 * seconds);
            y = c1 * e1 + c2 * e2;
            v = c1 * r1 * e1 + c2 * r2 * e2;
        }
        value = target + y;
        velocity = v;
        // Clamp to the limit and stop any velocity heading further out.
        if (limit > 0) {
            if (value > limit) {
                value = limit;
                if (velocity > 0) velocity = 0;
            } else if (value < -limit) {
                value = -limit;
                if (velocity < 0) velocity = 0;
            }
        }
    }
}
