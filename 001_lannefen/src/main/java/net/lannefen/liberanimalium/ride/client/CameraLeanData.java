package net.lannefen.liberanimalium.ride.client;

import net.minecraft.util.Mth;

/**
 * The rider's lean in level flight: the camera tilts with the mount's bank and the turn rate, and
 * the eye slides along the camera's left, up and forward axes as the body banks and pitches. Each
 * frame sets the targets and eases the current values toward them.
 *
 * <p>Client render thread only. Lean offsets are in blocks, the tilt in degrees.</p>
 */
public final class CameraLeanData {

    private CameraLeanData() {}

    /** Sideways slide at a full 90° bank. */
    private static final double SIDE = 0.25;
    /** Forward slide at a full 90° pitch. */
    private static final double FORWARD = 0.2;
    /** Drop of the eye at a full 90° bank or pitch. */
    private static final double DROP = 0.1;
    /** Extra tilt, in degrees, per unit of scaled yaw speed. */
    private static final double YAW_TILT = 0.5;
    /** The tilt never goes past this many degrees. */
    private static final double MAX_TILT = 60.0;
    /** Time constant of the ease, in seconds. */
    private static final double EASE_SECONDS = 0.15;

    private static double targetX, targetY, targetZ, targetTilt;
    private static double leanX, leanY, leanZ, tilt;
    /** 0 means no update has run since the last reset. */
    private static long lastNanos;

    /** Sets the lean the rider eases toward, from the bank, the pitch and the turn. */
    public static void updateTarget(float rollDegrees, float pitchDegrees, float yawSpeed, float yawLeanScale) {
        double roll = Math.toRadians(rollDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        targetX = Math.sin(roll) * SIDE;
        targetZ = Math.sin(pitch) * FORWARD;
        targetY = -(Math.abs(Math.sin(roll)) + Math.abs(Math.sin(pitch))) * DROP;
        targetTilt = Mth.clamp(rollDegrees + yawSpeed * yawLeanScale * YAW_TILT, -MAX_TILT, MAX_TILT);
    }

    /** Eases the lean toward its target by the time since the last update. */
    public static void update() {
        long now = System.nanoTime();
        // The first update after a reset takes a nominal 60 fps frame; a long gap is capped.
        double dt = lastNanos == 0L ? 1.0 / 60.0 : Math.min(0.1, (now - lastNanos) / 1.0e9);
        lastNanos = now;
        double k = 1.0 - Math.exp(-Math.max(0.0, dt) / EASE_SECONDS);
        leanX += (targetX - leanX) * k;
        leanY += (targetY - leanY) * k;
        leanZ += (targetZ - leanZ) * k;
        tilt += (targetTilt - tilt) * k;
    }

    /** Back to level, with no lean and no target. */
    public static void reset() {
        targetX = targetY = targetZ = targetTilt = 0.0;
        leanX = leanY = leanZ = tilt = 0.0;
        lastNanos = 0L;
    }

    public static double getLeanX() { return leanX; }

    public static double getLeanY() { return leanY; }

    public static double getLeanZ() { return leanZ; }

    public static double getCameraTilt() { return tilt; }
}
