package net.lannefen.liberanimalium.anim.rig;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The cascade's bend functions: each returns the previous bend decayed and pushed by the angular
 * velocity {@code omega}, clamped per axis to the bend limit. Pure and allocation-free apart from
 * the returned vector.
 *
 * <p>A spine bone follows {@code omega} on every axis, with the sign flipped for a non-leading
 * group. A limb only responds on y, to one sign of {@code omega.y} per side, and ignores
 * magnitudes below 0.8.
 */
public final class Cascade {
    private Cascade() {
    }

    public static Vec3 spine(
            final Vec3 prev,
            final Vec3 omega,
            final double gain,
            final double damping,
            final double limit,
            final boolean leading) {
        // A non-leading group bends against omega, e.g. omega.x 1.0 with gain 0.5 pushes -0.5
        // instead of 0.5.
        final double sign = leading ? 1.0 : -1.0;
        return clamp(
                prev.x * damping + omega.x * gain * sign,
                prev.y * damping + omega.y * gain * sign,
                prev.z * damping + omega.z * gain * sign,
                limit);
    }

    public static Vec3 limb(
            final Vec3 prev,
            final Vec3 omega,
            final double gain,
            final double damping,
            final double limit,
            final boolean leftSide,
            final boolean aerial) {
        // Only y receives an impulse; x and z only decay toward zero.
        double y = prev.y * damping;
        if (aerial) {
            // Left takes only positive omega.y, right only negative; below 0.8 in magnitude, e.g.
            // 0.5, nothing is added, while 1.2 adds 1.2 * gain.
            double impulse = leftSide ? Math.max(omega.y, 0.0) : Math.min(omega.y, 0.0);
            if (Math.abs(impulse) < 0.8) {
                impulse = 0.0;
            }
            y += impulse * gain;
        }
        // Decay and impulse are applied before the clamp, so the limit bounds the stored bend
        // itself.
        return clamp(prev.x * damping, y, prev.z * damping, limit);
    }

    private static Vec3 clamp(final double sx, final double sy, final double sz, final double limit) {
        return new Vec3(
                Mth.clamp(sx, -limit, limit),
                Mth.clamp(sy, -limit, limit),
                Mth.clamp(sz, -limit, limit));
    }
}
