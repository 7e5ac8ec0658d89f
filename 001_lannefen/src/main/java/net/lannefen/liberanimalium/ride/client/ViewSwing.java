package net.lannefen.liberanimalium.ride.client;

import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.platform.event.CameraAngles;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaCameraState;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * VIEW-only eased rotation when the camera switches between the flight
 * orientation and the plain yaw/pitch view. Produces only the camera angles and
 * quaternion.
 *
 * Swing time scales with the angle between the two views (floored at
 * MIN_SWING), eased with the smoothstep x²(3−2x).
 */
final class ViewSwing {
    private ViewSwing() {}

    // Shortest swing, seconds
    private static final double MIN_SWING = 0.15;
    /**
     * Until primed, there is no previous view to swing from, so the first frame only records one.
     */
    private static boolean primed, wasFlightView;
    private static final Quaternionf last = new Quaternionf();
    private static float lastRoll;
    private static Quaternionf from;
    private static float fromRoll;
    /**
     * Weight 1 means no swing in progress.
     */
    private static float weight = 1f;
    private static double rate;
    private static long lastNanos;

    static void reset() {
        primed = false;
        from = null;
        weight = 1f;
    }

    static void angles(CameraAngles event) {
        long now = System.nanoTime();
        double dt = lastNanos == 0L ? 1.0 / 60.0 : (now - lastNanos) / 1.0e9;
        lastNanos = now;
        if (dt <= 0.0 || dt > 0.1) dt = 1.0 / 60.0;

        Quaternionf flight = FaunaCameraState.getOrientationQuaternion();
        boolean flightView = flight != null;
        // Plain-view rotation is built the same way as RideCamera's held look, so the two are
        // comparable.
        Quaternionf target = flightView ? new Quaternionf(flight) : held(event.getYaw(), event.getPitch());
        float targetRoll = event.getRoll();

        // third-person reverse cancels any swing in progress
        if (FaunaCameraState.isThirdPersonReverse()) from = null;
        // open a swing when the view switches between the flight orientation and the plain view
        else if (primed && flightView != wasFlightView) {
            // The swing starts from the last published view. A switch during a swing continues
            // from where the camera is instead of jumping.
            from = new Quaternionf(last);
            fromRoll = lastRoll;
            // Swing time scales with this angle: 90° takes the full configured seconds, never less
            // than MIN_SWING.
            double gap = Math.toDegrees(2.0 * Math.acos(Math.min(1.0, Math.abs(from.dot(target)))));
            double seconds = RideSettings.getViewSwingSeconds() * gap / 90.0;
            rate = 1.0 / Math.max(MIN_SWING, seconds);
            weight = 0f;
        }
        wasFlightView = flightView;
        primed = true;
        // No swing: the view passes through untouched and is only recorded for a later switch.
        if (from == null) {
            last.set(target);
            lastRoll = targetRoll;
            return;
        }

        weight = Mth.clamp(weight + (float) (dt * rate), 0f, 1f);
        float t = weight * weight * (3f - 2f * weight);     // smoothstep ease
        Quaternionf view = new Quaternionf(from).slerp(target, t);

        // vanilla's yaw/pitch convention, from the eased look vector
        Vector3f f = new Vector3f(0f, 0f, -1f).rotate(view);
        float viewYaw = (float) (Mth.atan2(f.z(), f.x()) * Mth.RAD_TO_DEG) - 90f;
        float viewPitch = (float) -(Mth.atan2(f.y(),
                Math.sqrt(f.x() * f.x() + f.z() * f.z())) * Mth.RAD_TO_DEG);
        // Roll blends linearly in the eased t, so it follows the same timing as the rotation.
        float viewRoll = Mth.lerp(t, fromRoll, targetRoll);

        event.setYaw(viewYaw);
        event.setPitch(viewPitch);
        event.setRoll(viewRoll);
        FaunaCameraState.setStableAngles(viewYaw, viewPitch, viewRoll);
        FaunaCameraState.setOrientationQuaternion(view);

        last.set(view);
        lastRoll = viewRoll;
        // Swing finished, so later frames pass the target through.
        if (weight >= 1f) from = null;
    }

    private static Quaternionf held(float yaw, float pitch) {
        return new Quaternionf().rotationYXZ(
                (float) Math.PI - yaw * (float) (Math.PI / 180.0),
                -pitch * (float) (Math.PI / 180.0), 0f);
    }
}
