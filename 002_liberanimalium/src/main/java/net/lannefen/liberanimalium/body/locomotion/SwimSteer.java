package net.lannefen.liberanimalium.body.locomotion;

import net.minecraft.world.phys.Vec3;

/**
 * Vector helpers for steering under water.
 */
public final class SwimSteer {

    private SwimSteer() {}

    /**
     * {@code v} moved toward {@code target}: the error's part along {@code nose} by
     * {@code axial}, the rest by {@code cross}.
     */
    public static Vec3 servo(Vec3 v, Vec3 target, Vec3 nose, double axial, double cross) {
        // Nose is taken as unit length. With axial 1 and cross 0, the velocity reaches the target
        // along the nose in one step while the sideways part stays unchanged.
        Vec3 error = target.subtract(v);
        Vec3 along = nose.scale(error.dot(nose));
        Vec3 across = error.subtract(along);
        return v.add(along.scale(axial)).add(across.scale(cross));
    }

    /**
     * The righting step for a roll of {@code angle} degrees: {@code rate * sin(angle) * seconds},
     * never larger in magnitude than the angle itself.
     */
    public static float righting(float angle, float rate, float seconds) {
        float step = (float) (rate * Math.sin(Math.toRadians(angle)) * seconds);
        // Clamped so the step never overshoots. Angle 2, rate 100 and one second give about 3.49,
        // which is cut to 2.
        return Math.abs(step) > Math.abs(angle) ? angle : step;
    }
}
