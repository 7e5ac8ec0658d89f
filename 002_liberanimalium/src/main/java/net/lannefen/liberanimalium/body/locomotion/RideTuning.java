package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * Riding parameters. Most are read from the {@code ride} part of the creature's physics sheet;
 * the constants here are global.
 */
public final class RideTuning {

    public static final float HOVER_STRAFE_SHARE = 0.9f;

    public static final float STRAFE_RAMP_TICKS = 10f;

    public static final float SINK_PITCH_DEG = 30f;

    /** Turn rate in degrees per tick that completes half a turn within the push-off ticks. */
    public static float pushTurnRate(FaunaBase body) {
        // With 20 push-off ticks this gives 9 degrees per tick. Zero push-off ticks gives an
        // infinite rate.
        return 180f / pushOffTicks(body);
    }

    /** Eject grace length in ticks; the same as the push-off ticks. */
    public static int ejectGraceTicks(FaunaBase body) {
        // Tied to push-off, so retuning pushOffTicks also changes the grace window.
        return pushOffTicks(body);
    }

    public static float launchThrottle(FaunaBase body) {
        return PhysicsSheet.of(body).ride().launchThrottle();
    }

    /** Launch angle in degrees. */
    public static float launchAngleDegrees(FaunaBase body) {
        return PhysicsSheet.of(body).ride().launchAngle();
    }

    /** Push-off length in ticks. */
    public static int pushOffTicks(FaunaBase body) {
        return PhysicsSheet.of(body).ride().pushOffTicks();
    }

    /** Longest gap in ticks between two presses that counts as a double tap. */
    public static int doubleTapTicks(FaunaBase body) {
        return PhysicsSheet.of(body).ride().doubleTapTicks();
    }

    public static final float HIT_LINE = 0.15f;

    private RideTuning() {}

    public static final float SEVERITY_MAX = 2.5f;
}
