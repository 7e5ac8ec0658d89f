package net.lannefen.liberanimalium.ride.flight.rotation;

import net.lannefen.liberanimalium.config.RideSettings;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Inertial spring camera.
 *
 * A spring-damper pulls the camera toward the target pose, and the final
 * pose is anchored to the target through dimensionless looseness factors:
 *
 *  - rotLooseness          : 0 = attached, 1 = free spring rotation.
 *  - posLooseness lat/fwd  : 0 = rigid, 1 = full position spring stretch,
 *                            split into the part across and the part
 *                            along the target's forward axis.
 *
 * All vectors use JOML (org.joml.*).
 */
public final class FaunaCameraSmoother {

    /**
     * 1/30. Longer frames integrate as 1/30 so the explicit spring step stays stable; negative dt
     * becomes 0.
     */
    private static final float MAX_DT = 0.033333335f;
    /**
     * After normalising, w below -LAG_REST means the lag is within about 0.16 degrees of a full
     * turn.
     */
    private static final float LAG_REST = 0.999999f;

    // Spring-damper state.
    private final Quaternionf springRot = new Quaternionf();
    private final Vector3f angularVelocity = new Vector3f();
    private final Vector3d springPos = new Vector3d();
    private final Vector3d velocityPos = new Vector3d();

    // Final camera pose (after anchoring factors).
    private final Quaternionf currentRot = new Quaternionf();
    private final Vector3d currentPos = new Vector3d();

    private boolean initialized = false;

    // Quaternion-agreement state. Treats +q and -q as the same rotation;
    // without this the rotation spring sees them as 360 degrees apart
    // and spins.
    private final Quaternionf lag = new Quaternionf();

    // ==================================================================
    // Public update
    // ==================================================================

    /**
     * Update using all seven parameters from RideSettings (live-tunable).
     */
    public void update(Quaternionf targetRot, Vector3d targetPos, float dt) {
        update(targetRot, targetPos, dt,
                (float) RideSettings.getCinematicRotStiffness(),
                (float) RideSettings.getCinematicRotDamping(),
                (float) RideSettings.getCinematicPosStiffness(),
                (float) RideSettings.getCinematicPosDamping(),
                (float) RideSettings.getCinematicRotLooseness(),
                (float) RideSettings.getCinematicPosLoosenessLateral(),
                (float) RideSettings.getCinematicPosLoosenessForward());
    }

    /**
     * Update the spring state for one frame.
     *
     * @param targetRot target camera orientation (unit)
     * @param targetPos target camera world position; may be null to skip
     *                  position springing
     * @param dt        frame delta, clamped to MAX_DT
     */
    void update(Quaternionf targetRot,
                Vector3d targetPos,
                float dt,
                float rotStiffness,
                float rotDamping,
                float posStiffness,
                float posDamping,
                float rotLooseness,
                float posLoosenessLateral,
                float posLoosenessForward) {

        dt = Mth.clamp(dt, 0f, MAX_DT);

        // First-tick init: hard snap so the camera spawns at the target.
        if (!initialized) {
            // The first call only snaps to the target. It does not integrate, so the springs start
            // at rest.
            springRot.set(targetRot).normalize();
            currentRot.set(targetRot).normalize();
            angularVelocity.zero();
            lag.identity();
            if (targetPos != null) {
                springPos.set(targetPos);
                currentPos.set(targetPos);
                velocityPos.zero();
            }
            initialized = true;
            return;
        }

        // ------- 1. Rotation spring ----------------------------------

        // Compute rotation lag as a quaternion difference.
        Quaternionf delta = new Quaternionf(targetRot).mul(
                new Quaternionf(springRot).conjugate());

        // Agreement enforcement for q vs -q.
        if (delta.dot(lag) < 0f) {
            // Keeps the delta in the same hemisphere as last frame's lag, so the angle and axis
            // don't jump as q crosses to -q.
            delta.set(-delta.x(), -delta.y(), -delta.z(), -delta.w());
        }
        delta.normalize();

        // Flip the quaternion when w sits at the -1 end.
        if (delta.w() < -LAG_REST) {
            delta.set(-delta.x(), -delta.y(), -delta.z(), -delta.w());
        }
        lag.set(delta);

        // Angular acceleration from spring-damper.
        float sinHalf = (float) Math.sqrt(
                Math.max(0f, 1f - delta.w() * delta.w()));
        float lagAngle = 0f;
        Vector3f lagAxis = null;
        // Below this the axis is undefined. lagAxis stays null, and step 3 then snaps currentRot
        // to the target.
        if (sinHalf < 1e-4f) {
            // Lag nearly zero — only damp the existing velocity.
            angularVelocity.mul(Math.max(0f, 1f - rotDamping * dt));
        } else {
            // The angle is twice acos(w). For w = cos(15 degrees) the lag is 30 degrees, in
            // radians.
            lagAngle = 2f * (float) Math.acos(Mth.clamp(delta.w(), -1f, 1f));
            lagAxis = new Vector3f(delta.x(), delta.y(), delta.z()).div(sinHalf);
            Vector3f torque = new Vector3f(lagAxis)
                    .mul(rotStiffness * lagAngle)
                    .sub(new Vector3f(angularVelocity).mul(rotDamping));
            // Semi-implicit Euler: velocity is updated first, and the new velocity drives this
            // frame's rotation step.
            angularVelocity.add(new Vector3f(torque).mul(dt));
        }

        // Integrate angular velocity into the spring rotation.
        float omega = angularVelocity.length();
        if (omega > 1e-4f) {
            Vector3f axis = new Vector3f(angularVelocity).div(omega);
            float halfAngle = omega * dt * 0.5f;
            float sinPart = (float) Math.sin(halfAngle);
            float cosPart = (float) Math.cos(halfAngle);
            Quaternionf step = new Quaternionf(
                    axis.x() * sinPart,
                    axis.y() * sinPart,
                    axis.z() * sinPart,
                    cosPart);
            // Left-multiplied, so angularVelocity is treated as a world-frame axis.
            step.mul(springRot, springRot);   // springRot = step * springRot
        }
        springRot.normalize();

        // ------- 2. Position spring ----------------------------------

        if (targetPos != null) {
            Vector3d posError = new Vector3d(targetPos).sub(springPos);
            Vector3d posForce = new Vector3d(posError)
                    .mul(posStiffness)
                    .sub(new Vector3d(velocityPos).mul(posDamping));
            // Same order as the rotation spring: velocity first, then position.
            velocityPos.add(new Vector3d(posForce).mul(dt));
            springPos.add(new Vector3d(velocityPos).mul(dt));
        }

        // ------- 3. Final pose with anchoring ------------------------

        // Rotation anchoring — turn the spring toward the target by part
        // of the lag that remains after this frame's step.
        Quaternionf anchorLag = new Quaternionf(targetRot).mul(
                new Quaternionf(springRot).conjugate());
        if (anchorLag.dot(lag) < 0f) {
            anchorLag.set(-anchorLag.x(), -anchorLag.y(), -anchorLag.z(), -anchorLag.w());
        }
        anchorLag.normalize();
        float anchorSinHalf = (float) Math.sqrt(
                Math.max(0f, 1f - anchorLag.w() * anchorLag.w()));
        if (lagAxis == null || anchorSinHalf < 1e-4f) {
            currentRot.set(targetRot);
        } else {
            // Anchored = spring with (1 - rotLooseness) of the lag.
            // quaternion = exp( (1-k) * anchorAngle/2 * axis of anchorLag ).
            float anchorAngle = 2f * (float) Math.acos(Mth.clamp(anchorLag.w(), -1f, 1f));
            currentRot.rotationAxis(
                    anchorAngle * (1f - rotLooseness),
                    anchorLag.x() / anchorSinHalf,
                    anchorLag.y() / anchorSinHalf,
                    anchorLag.z() / anchorSinHalf);
            currentRot.mul(springRot);
        }
        currentRot.normalize();

        // Position anchoring — blend spring toward target along/across
        // the target's facing.
        if (targetPos != null) {
            Vector3d totalStretch = new Vector3d(springPos).sub(targetPos);
            // Forward = the target rotation's +Z axis; the stretch is split
            // into its part along that axis and the rest.
            Vector3f forwardF = new Vector3f(0f, 0f, 1f).rotate(targetRot).normalize();
            Vector3d forwardVec = new Vector3d(forwardF.x(), forwardF.y(), forwardF.z());
            double forwardStretchMag = totalStretch.dot(forwardVec);
            Vector3d forwardStretch = new Vector3d(forwardVec).mul(forwardStretchMag);
            Vector3d lateralStretch = new Vector3d(totalStretch).sub(forwardStretch);

            // Anchor: pull back toward rigid attachment.
            forwardStretch.mul(posLoosenessForward);
            lateralStretch.mul(posLoosenessLateral);

            currentPos.set(targetPos)
                    .add(forwardStretch)
                    .add(lateralStretch);
        }
    }

    /**
     * A null seed clears init so the next update snaps. Full seeds place the camera at once with
     * zero velocity.
     */
    public void reset(Quaternionf seedRot, Vector3d seedPos) {
        lag.identity();
        if (seedRot == null || seedPos == null) {
            initialized = false;
        } else {
            springRot.set(seedRot).normalize();
            currentRot.set(seedRot).normalize();
            angularVelocity.zero();
            springPos.set(seedPos);
            currentPos.set(seedPos);
            velocityPos.zero();
            initialized = true;
        }
    }

    /** Final smoothed camera orientation (after anchoring). */
    public Quaternionf getRotation() {
        // Returns the live internal object, not a copy; changing it changes the smoother's state.
        // Null until initialised.
        return initialized ? currentRot : null;
    }

    /** Final smoothed camera world position (after anchoring). */
    public Vector3d getPosition() {
        return initialized ? currentPos : null;
    }
}
