package net.lannefen.liberanimalium.chassis;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Solves a head's gaze from the line between the head and the point it watches.
 *
 * <p>Convention: yaw is in degrees <b>relative to the body's heading</b>, wrapped to
 * [-180, 180); pitch is the world pitch in degrees, positive looking down, as vanilla
 * reports it.
 */
public final class HeadLookSolver {

    private HeadLookSolver() {}

    /** Index of yaw in the arrays solve() returns. */
    public static final int YAW = 0;
    /** Index of pitch in the arrays solve() returns. */
    public static final int PITCH = 1;

    /**
     * Body-relative {@code {yaw, pitch}} from the head toward a world point, in degrees.
     * Not clamped — the caller limits it.
     */
    public static float[] solve(Vec3 head, float bodyYaw, Vec3 toward) {
        double dx = toward.x - head.x;
        double dy = toward.y - head.y;
        double dz = toward.z - head.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // 57.2957... is degrees per radian. Subtracting 90 makes +z yaw 0, as vanilla does: dx =
        // 0, dz = 1 gives 90 - 90 = 0.
        float worldYaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        // Negated so looking up gives a negative pitch.
        float worldPitch = (float) -(Mth.atan2(dy, horizontal) * 57.29577951308232);
        // Wrapped to [-180, 180), so a target just past straight behind reads as a small negative
        // or positive turn rather than a value above 180.
        float yaw = Mth.wrapDegrees(worldYaw - bodyYaw);
        return new float[] { yaw, worldPitch };
    }
}
