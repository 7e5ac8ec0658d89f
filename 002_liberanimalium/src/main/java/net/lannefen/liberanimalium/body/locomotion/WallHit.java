package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure helpers for a body hitting a wall: measure the horizontal impact,
 * choose a recoil from the input, and compute the launch heading and
 * velocity.
 */
public final class WallHit {
    private WallHit() {}

    /** Recoil direction chosen from the input. */
    public enum Choice { NONE, LEFT, RIGHT, BACK }

    /** Horizontal impact: the velocity before minus the velocity after
     *  the move. The Y axis is ignored. */
    public static Vec3 impact(Vec3 before, Vec3 after) {
        return new Vec3(before.x - after.x, 0.0, before.z - after.z);
    }

    /** A hit counts from about 0.15 blocks per tick of lost horizontal
     *  velocity. */
    public static boolean isHit(Vec3 impact) {
        // Compared squared to avoid a square root; 0.15 squared is 0.0225.
        return impact.horizontalDistanceSqr() >= 0.02250000178813938;
    }

    /**
     * Speed lost relative to flying speed; losing 0.3 at 0.6 gives 0.5. The 1.0E-4 floor avoids
     * division by zero.
     */
    public static float severity(Vec3 impact, double flyingSpeed) {
        return (float) (Math.sqrt(impact.horizontalDistanceSqr())
                / Math.max(flyingSpeed, 1.0E-4));
    }

    /** Strafe beyond +/-0.5 picks a side, backward input picks BACK,
     *  otherwise NONE. */
    public static Choice choose(float strafe, float forward) {
        // Strafe is tested first, so a side choice wins over BACK when both are held. Positive
        // strafe means LEFT.
        if (strafe > 0.5F) return Choice.LEFT;
        if (strafe < -0.5F) return Choice.RIGHT;
        if (forward < -0.5F) return Choice.BACK;
        return Choice.NONE;
    }

    /** Yaw to leave the wall on: straight away from the wall for NONE and
     *  BACK, rotated by the launch angle toward the chosen side
     *  otherwise. */
    public static float launchHeading(FaunaBase body, Vec3 impact, Choice choice,
                                      float fallback) {
        // Impact is the velocity lost into the wall, so its negation points away from it.
        Vec3 out = impact.scale(-1.0);
        float base = headingOf(out, fallback);
        return switch (choice) {
            case NONE, BACK -> base;
            // The sum is not wrapped to +/-180.
            case LEFT -> base + RideTuning.launchAngleDegrees(body);
            case RIGHT -> base - RideTuning.launchAngleDegrees(body);
        };
    }

    /** Launch velocity along {@code heading}, or zero for NONE. */
    public static Vec3 launchVelocity(FaunaBase body, Choice choice, float heading,
                                      double flyingSpeed) {
        // BACK still launches, straight away from the wall.
        if (choice == Choice.NONE) return Vec3.ZERO;
        return Vec3.directionFromRotation(0.0F, heading)
                .scale(RideTuning.launchThrottle(body) * flyingSpeed);
    }

    /** Throttle after the launch, or zero for NONE. */
    public static float launchThrottle(FaunaBase body, WallHit.Choice choice) {
        return choice == Choice.NONE ? 0.0F
                : RideTuning.launchThrottle(body);
    }

    /** Yaw (deg) of a horizontal direction, or {@code fallback} when the
     *  direction is near zero. */
    public static float headingOf(Vec3 direction, float fallback) {
        if (direction.horizontalDistanceSqr() < 1.0E-12) return fallback;
        // Same convention as travel yaw: +Z gives 0 and -X gives 90. The range is (-180, 180].
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /** Turn {@code current} toward {@code target} by at most {@code rate}
     *  degrees, the short way. */
    public static float turnToward(float current, float target, float rate) {
        float diff = Mth.wrapDegrees(target - current);
        // Only the difference is wrapped; the result can leave +/-180.
        return current + Mth.clamp(diff, -rate, rate);
    }
}
