package net.lannefen.liberanimalium.ride.flight.rotation;

import javax.annotation.Nullable;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * The ride camera's shared state for the frame, written by the camera setup hooks and read by the
 * camera-angle events and the view blends: the orientation that replaces the camera's rotation,
 * the stable yaw/pitch/roll split out of it, the plain roll of a level flight, the reversed
 * third-person flag and the loose-follow smoother.
 *
 * <p>Client render thread only.</p>
 */
public final class FaunaCameraState {

    private FaunaCameraState() {}

    /** The orientation the camera takes; {@code null} gives the camera back its own rotation. */
    @Nullable
    private static Quaternionf orientation;

    private static boolean thirdPersonReverse;

    private static boolean hasStableAngles;
    private static float stableYaw;
    private static float stablePitch;
    private static float stableRoll;

    /** Roll of a flight that drives no orientation, in degrees. */
    private static float currentRoll;

    private static final FaunaCameraSmoother SMOOTHER = new FaunaCameraSmoother();

    @Nullable
    public static Quaternionf getOrientationQuaternion() {
        return orientation;
    }

    public static void setOrientationQuaternion(@Nullable Quaternionf orient) {
        orientation = orient;
    }

    public static boolean isThirdPersonReverse() {
        return thirdPersonReverse;
    }

    public static void setThirdPersonReverse(boolean reverse) {
        thirdPersonReverse = reverse;
    }

    public static void setStableAngles(float yaw, float pitch, float roll) {
        stableYaw = yaw;
        stablePitch = pitch;
        stableRoll = roll;
        hasStableAngles = true;
    }

    public static boolean hasStableAngles() {
        return hasStableAngles;
    }

    public static float getStableYaw() {
        return stableYaw;
    }

    public static float getStablePitch() {
        return stablePitch;
    }

    public static float getStableRoll() {
        return stableRoll;
    }

    public static float getCurrentRoll() {
        return currentRoll;
    }

    public static void setCurrentRoll(float roll) {
        currentRoll = roll;
    }

    /**
     * Levels the camera: no roll, no stable angles and no orientation, so the camera is its own
     * again.
     */
    public static void clearRoll() {
        currentRoll = 0f;
        hasStableAngles = false;
        stableYaw = 0f;
        stablePitch = 0f;
        stableRoll = 0f;
        orientation = null;
    }

    // ---------------- loose follow ----------------

    /** Steps the smoother one frame toward the target pose. */
    public static void updateSmoother(Quaternionf targetRot, @Nullable Vector3d targetPos, float dt) {
        SMOOTHER.update(targetRot, targetPos, dt);
    }

    /** Seeds the smoother; {@code null} seeds make the next update snap to its target. */
    public static void resetSmoother(@Nullable Quaternionf seedRot, @Nullable Vector3d seedPos) {
        SMOOTHER.reset(seedRot, seedPos);
    }

    /** The smoothed orientation, or {@code null} before the smoother has a pose. */
    @Nullable
    public static Quaternionf getSmoothedOrientation() {
        return SMOOTHER.getRotation();
    }

    /** The smoothed position, or {@code null} before the smoother has a pose. */
    @Nullable
    public static Vector3d getSmoothedPosition() {
        return SMOOTHER.getPosition();
    }
}
