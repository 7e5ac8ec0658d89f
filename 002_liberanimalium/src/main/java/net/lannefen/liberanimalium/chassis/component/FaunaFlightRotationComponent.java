package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.locomotion.DiveModule;
import net.lannefen.liberanimalium.body.locomotion.FlightEngine;
import net.lannefen.liberanimalium.body.locomotion.RideTuning;
import net.lannefen.liberanimalium.body.locomotion.SwimSteer;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.config.WindSettings;
import net.lannefen.liberanimalium.network.ControlMessageRoll;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaRotationContext;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaRotationInstant;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaRotationModifiers;
import net.lannefen.liberanimalium.ride.flight.rotation.RollDeadzone;
import net.lannefen.liberanimalium.util.SaveKeys;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.SmoothDouble;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.AxisAngle4f;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class FaunaFlightRotationComponent implements IFaunaComponent {

    // ====================================================================
    // STATE: ABSOLUTE ORIENTATION (Matrix3f)
    // ====================================================================
    
    /** 3x3 orientation matrix - THIS is the source of truth, not Euler angles */
    private final Matrix3f orientation = new Matrix3f();
    
    /** Previous tick orientation, for smooth interpolation when NOT driving */
    private final Matrix3f prevOrientation = new Matrix3f();

    /**
     * Orientation snapshot taken at each captureTickIntent() call.
     * Used to compute relative rotation deltas.
     */
    private final Matrix3f prevTickOrientation = new Matrix3f();
    private boolean orientationInitialized = false;
    private int normalizeCounter = 0;

    // ── ROLL ──
    private float roll = 0.0F;
    private float prevRoll = 0.0F;

    // ── RELATIVE VELOCITY (body-local) ──
    private float lastRelVelX = 0.0F;
    private float lastRelVelY = 0.0F;
    private float lastRelVelZ = 0.0F;
    private float prevRelVelX = 0.0F;
    private float prevRelVelY = 0.0F;
    private float prevRelVelZ = 0.0F;

    private float lastRelRotPitch = 0.0F;
    private float lastRelRotYaw   = 0.0F;
    private float lastRelRotRoll  = 0.0F;
    private float prevRelRotPitch = 0.0F;
    private float prevRelRotYaw   = 0.0F;
    private float prevRelRotRoll  = 0.0F;

    /**
     * Bounds the usable lag in getLocalOmegaAtLag to 38 ticks.
     */
    private static final int OMEGA_BUFFER_SIZE = 40;
    private final Vec3[] localOmegaHistory = new Vec3[OMEGA_BUFFER_SIZE];
    private int omegaHistoryPointer = 0;

    protected FaunaBase body;
    private boolean isRolling = false;
    private final SmoothDouble pitchSmoother = new SmoothDouble();
    private final SmoothDouble yawSmoother   = new SmoothDouble();
    private final SmoothDouble rollSmoother  = new SmoothDouble();
    private final RollDeadzone rollDeadzone = new RollDeadzone();
    /**
     * Frames since the last roll network sync. Incremented in syncRoll();
     * when it reaches 3, the roll state is sent and the counter resets to 0.
     */
    private int syncCounter = 0;

    /**
     * Ticks remaining during which syncEntityFromOrientation() eases the
     * player's camera back to the body instead of snapping it, after
     * free-look was released. Armed from the attitude's freeLookExitTicks()
     * on the transition tick and decremented each tick.
     */
    private int freeLookExitTimer = 0;

    /**
     * Tracks whether free-look was active on the previous tick.
     * Used to detect the exact transition (true → false).
     */
    private boolean wasFreeLooking = false;
    
    /**
     * Whether the LOCAL player is currently driving this body.
     * Set in flushPendingInput() while rolling, cleared when rolling ends.
     */
    private boolean localPlayerDriving = false;

    private double pendingInputPitch = 0.0;
    private double pendingInputYaw   = 0.0;
    private double pendingInputRoll  = 0.0;
    private boolean intentSnapshotInitialized = false;
    private float strafeLean = 0f;
    private float prevStrafeLean = 0f;
    private float sinkLean = 0f;
    private float prevSinkLean = 0f;

    private static final float DEG_TO_RAD = (float)(Math.PI / 180.0);
    private static final float RAD_TO_DEG = (float)(180.0 / Math.PI);

    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
        // Initialize history to zero
        for (int i = 0; i < OMEGA_BUFFER_SIZE; i++) {
            // Lag lookups before enough captures read zero rotation, not null.
            this.localOmegaHistory[i] = Vec3.ZERO;
        }
    }

    // ====================================================================
    // CORE: MATRIX-BASED INPUT APPLICATION
    // ====================================================================

    private void initializeOrientation() {
        // Build the matrix from the entity's current yaw (offset by 180), pitch and roll
        float mcYaw = body.getYRot();
        float mcPitch = body.getXRot();
        float mcRoll = roll;

        orientation.identity();
        // INVERT YAW ROTATION to fix directional mirroring (Right/Left inverted)
        orientation.rotateY(-(mcYaw - 180.0f) * DEG_TO_RAD); 
        orientation.rotateX(-mcPitch * DEG_TO_RAD);
        orientation.rotateZ(mcRoll * DEG_TO_RAD);
        prevOrientation.set(orientation);
        orientationInitialized = true;
    }

    /**
     * When set, getRenderOrientation draws the current matrix with no slerp.
     */
    private boolean eulerDrawn = false;

    private void normalizeOrientation() {
        // The quaternion round trip rebuilds an orthonormal matrix from one that has drifted.
        Quaternionf q = new Quaternionf().setFromUnnormalized(orientation);
        q.normalize();
        q.get(orientation);
    }

    // ====================================================================
    // THE UNIFIED INTERFACE
    // ====================================================================

    public void changeFlightLook(double pitch, double yaw, double roll, double rawMouseDelta) {
        // Bodies without a 3D medium never accumulate input.
        if (!body.supportsThreeDMedium()) return;

        // 1. CREATE CONTEXT (We need to get input to it FIRST)
        FaunaRotationInstant rotDelta = new FaunaRotationInstant(pitch, yaw, roll);
        float currentRoll = getRoll();
        FaunaRotationInstant currentRotation = new FaunaRotationInstant(body.getXRot(), body.getYRot(), currentRoll);

        FaunaRotationContext context = new FaunaRotationContext(currentRotation, rotDelta, rawMouseDelta, body);

        // 2. VALIDATE INPUT (Fix NaNs immediately)
        context.useModifier(FaunaRotationModifiers.fixNaN("INPUT"));

        // 3. IDENTIFY AXES
        // We need to know which axes to apply sensitivity to.
        context.useModifier(FaunaRotationModifiers.configureAxes(false));

        // 4. VALIDATE AXES
        // If something went wrong in axis configuration, fix it before we scale it
        context.useModifier(FaunaRotationModifiers.fixNaN("AXES"));

        // 5. APPLY SENSITIVITY (Scale everything)
        double bodySens = RideSettings.getMouseSensitivity();
        // Yaw keeps scale 1, while pitch and roll take the rider sensitivity. Aquatic bodies are
        // scaled again on top.
        context.useModifier(FaunaRotationModifiers.applySensitivity(bodySens, 1.0, bodySens));

        if (body.isAquatic()) {
            PhysicsSheet.Water water = PhysicsSheet.of(body).water();
            context.useModifier(FaunaRotationModifiers.applySensitivity(
                    water.sensitivity(), water.sensitivity(), water.sensitivity() * water.roll()));
        }

        // 6. VALIDATE RESULT (Final Safety Net)
        // If the scaling produced NaN (e.g. 0 * Infinity?), kill it here.
        context.useModifier(FaunaRotationModifiers.fixNaN("SENSITIVITY"));

        rotDelta = context.getRotationDelta();

        // Calls between flushes add up. flushPendingInput consumes the total and zeroes it.
        pendingInputPitch += rotDelta.pitch();
        pendingInputYaw   += rotDelta.yaw();
        pendingInputRoll  += rotDelta.roll();
    }

    /**
     * Flush accumulated input through the modifier pipeline and apply it
     * to the orientation matrix.
     */
    public void flushPendingInput(float frameDelt) {
        if (!body.supportsThreeDMedium()) return;
        // Input gathered while not rolling is discarded, so it cannot pile up and fire on engage.
        if (!isRolling) {
            dropPendingInput();
            rollDeadzone.reset();
            return;
        }
        // This makes getRenderOrientation and getRoll(pt) use the current state with no
        // interpolation.
        localPlayerDriving = true;

        if (body.getLocomotionOrchestrator().attitudeOwned()) {
            dropPendingInput();
            rollDeadzone.reset();
            turnToCommandedHeading(frameDelt);
            return;
        }

        boolean folded = folded();
        // A folded body takes its own branch with no input at all. A stalled one still steers but
        // skips banking and gets the ballistic step.
        boolean ballistic = folded || stalled();
        if (folded) {
            dropPendingInput();
            // Reset so stale smoothed motion is not replayed once the fold ends.
            pitchSmoother.reset(); yawSmoother.reset(); rollSmoother.reset();
            rollDeadzone.reset();
            spin(frameDelt);
            applyBallistic(frameDelt);
            syncRoll();
            return;
        }

        double pitchIn = pendingInputPitch;
        double yawIn   = pendingInputYaw;
        double rollIn  = pendingInputRoll;
        dropPendingInput();
        rollIn = rollDeadzone.filter(rollIn,
                frameDelt, PhysicsSheet.of(body).attitude());

        FaunaRotationInstant rotDelta = shapedDelta(pitchIn, yawIn, rollIn, frameDelt, ballistic);

        // Apply the rotation to the orientation matrix.
        if (!orientationInitialized) initializeOrientation();

        // The attitude boxes want the pitch the airframe came in with.
        float pitchBefore = FaunaFlightRotationComponent.decomposeSwingTwist(orientation)[0];

        // PITCH CAP — the per-frame pitch step is limited by the flight engine's
        // pitch limit, scaled from per-tick to this frame.
        float pitchCap = FlightEngine.pitchLimit(body)
                * 20.0f * frameDelt;
        applyRotation((float) rotDelta.pitch(), (float) rotDelta.yaw(), (float) rotDelta.roll(), pitchCap);

        spin(frameDelt);
        // The ballistic step takes precedence over both attitude boxes.
        if (ballistic)        applyBallistic(frameDelt);
        else if (body.isAquatic()) applyWaterBox(frameDelt, pitchBefore);
        else                       applyHoverBox(frameDelt, pitchBefore);

        syncRoll();
    }

    /** Empty the input accumulator without applying it. */
    private void dropPendingInput() {
        pendingInputPitch = 0.0; pendingInputYaw = 0.0; pendingInputRoll = 0.0;
    }

    /**
     * Heading push while the attitude is owned elsewhere. Yaw only, on the
     * matrix, capped per frame by the push turn rate, and none of the player
     * pipeline (smoothing, banking, stabilization) underneath it.
     */
    private void turnToCommandedHeading(float frameDelt) {
        if (Float.isNaN(commandedHeading)) return;
        if (!orientationInitialized) initializeOrientation();
        float perFrame = RideTuning.pushTurnRate(body)
                * 20.0f * frameDelt;
        // wrapDegrees picks the short way round. A commanded 170 against a current −170 gives −20,
        // not 340.
        float step = Mth.clamp(Mth.wrapDegrees(commandedHeading - body.getYRot()),
                -perFrame, perFrame);
        // A body already on the heading is left untouched and is not re-synced.
        if (Math.abs(step) > 1.0e-4f) {
            // rotateLocalY pre-multiplies, so the yaw is about world up, not the body's up axis.
            // The step is negated to match the inverted yaw convention used in
            // initializeOrientation.
            orientation.rotateLocalY(-step * DEG_TO_RAD);
            syncEntityFromOrientation();
        }
    }

    /** The per-tick accumulated input shaped through the modifier pipeline. */
    private FaunaRotationInstant shapedDelta(double pitchIn, double yawIn, double rollIn,
                                             float frameDelt, boolean ballistic) {
        float currentRoll = getRoll();
        FaunaRotationInstant currentRotation =
                new FaunaRotationInstant(body.getXRot(), body.getYRot(), currentRoll);
        FaunaRotationInstant rotDelta = new FaunaRotationInstant(pitchIn, yawIn, rollIn);
        FaunaRotationContext context =
                new FaunaRotationContext(currentRotation, rotDelta, frameDelt, body);

        // Normalise to the frame delta, then clamp to the turn-rate cap.
        context.useModifier(FaunaRotationModifiers.applyTurnRateLimitNormalised(body, frameDelt));

        // ── BANKING ──
        // Skipped while ballistic or while RollComponent is rolling over.
        var rolls = body.componentRegistry.get(RollComponent.class);
        // A body with no RollComponent counts as not rolling over.
        if (!ballistic && (rolls == null || !rolls.rollingOver())) {
            PhysicsSheet.Flight flight =
                    body.flightNumbers();
            double bankingStrength = flight.banking()
                    * body.getStatSheet().agility()
                    * body.getStatSheet().bankYaw();
            context.useModifier(FaunaRotationModifiers.banking(bankingStrength, body));

            if (!body.isAquatic()) {
                double autoLevel = body.getStatSheet().autoLevel();
                // Auto-levelling applies only out of water.
                context.useModifier(FaunaRotationModifiers.autoLevel(
                                flight.autoLevelPitch() * autoLevel,
                                flight.autoLevelRoll()  * autoLevel));
            }
        }

        // ── SMOOTHING ──
        PhysicsSheet.Attitude attitude =
                body.attitudeNumbers();
        // The 0.001 floor avoids a division by zero. For example, inertia 2 with weight 0.5 gives
        // a lag of 4.
        double rollLag = attitude.rollInertia() / Math.max(
                0.001, FaunaFlightRotationComponent.rollWeight(
                        body.getStatSheet().agility(), attitude));
        context.useModifier(FaunaRotationModifiers.smoothing(
                        pitchSmoother, yawSmoother, rollSmoother,
                        attitude.smoothing(), rollLag));

        context.useModifier(FaunaRotationModifiers.fixNaN("FINAL"));

        return context.getRotationDelta();
    }

    /** Network-sync the rolling flag and roll (every third frame). */
    private void syncRoll() {
        syncCounter++;
        // Sent on every third call; the two calls between sends are not.
        if (syncCounter >= 3) {
            syncCounter = 0;
            FaunaNetwork.sendToServer(new ControlMessageRoll(isRolling, -roll));
        }
    }

    // ====================================================================
    // SPIN & BALLISTICS
    // ====================================================================

    /**
     * While RollComponent is spinning, roll the body by its spin step for this
     * frame; the orientation is normalised once the spin ends.
     */
    private void spin(float frameDelt) {
        var rolls = body.componentRegistry.get(RollComponent.class);
        if (rolls == null || !rolls.spinning()) return;
        if (!orientationInitialized) initializeOrientation();
        // The spin step is scaled by the dodge roll gain.
        orientation.rotateZ(
                rolls.spinStep(frameDelt, dodgeRollGain()) * DEG_TO_RAD);
        // spinStep can end the spin, so the matrix is normalized once, on the frame it ends.
        if (!rolls.spinning()) normalizeOrientation();
        syncEntityFromOrientation();
    }

    /** Measured spin: rate and axis, from measureSpin(). */
    private final Vector3f spinAxis = new Vector3f(1f, 0f, 0f);
    private float spinRate   = 0f;
    private static final double HOVER_EDGE_SHARE = 0.999;

    /**
     * Folded / stalled: the body is a ballistic rigid body, not a hover box.
     * The measured spin persists, decaying by the spin drag, and the body
     * vanes into its own velocity.
     */
    private void applyBallistic(float frameDelt) {
        if (!orientationInitialized) initializeOrientation();
        PhysicsSheet.Flight flight =
                PhysicsSheet.of(body).flight();
        float ticks = 20.0f * frameDelt;

        if (spinRate > 1.0e-5f) {
            orientation.rotate(spinRate * ticks,
                    spinAxis.x, spinAxis.y, spinAxis.z);
            // Raising the drag to the power of ticks makes the decay independent of frame rate. A
            // drag of 0.9 over half a tick multiplies the rate by about 0.949.
            spinRate *= (float) Math.pow(flight.spinDrag(), ticks);
        }

        Vec3 v = body.getDeltaMovement();
        double speed = v.length();
        if (speed > 0.001) {
            // The velocity in the airframe's space (-Z is forward).
            Vector3f local = orientation.transformTranspose(
                    new Vector3f((float)v.x, (float)v.y, (float)v.z), new Vector3f());
            float ahead = -local.z;
            // When moving backwards relative to the nose, the pitch error is
            // taken the long way round in the direction the body is already
            // spinning, and no yaw correction is applied.
            float pitchErr = (float) Math.atan2(local.y, ahead);
            float yawErr = 0f;
            if (ahead < 0f) {
                float pitchSpin = spinAxis.x * spinRate;
                // atan2 gives a result in (−π, π]. Adding or subtracting 2π makes the vane turn
                // the nose over the way the pitch spin already goes, rather than reversing it.
                if (pitchSpin >= -1.0e-4f && pitchErr < 0f) pitchErr += (float) (Math.PI * 2.0);
                else if (pitchSpin < -1.0e-4f && pitchErr > 0f) pitchErr -= (float) (Math.PI * 2.0);
            } else {
                yawErr = (float) Math.atan2(local.x, ahead);
            }
            // The vane weakens as the velocity drops below the vane speed.
            float k = flight.vane() * (float) Math.min(1.0, speed / flight.vaneSpeed());
            // Capped at 1 so one frame never corrects more than the whole error. For example, vane
            // 0.2 at half the vane speed gives k = 0.1, so one tick removes a tenth of the error.
            float vane = Math.min(1.0f, k * ticks);
            // Post-multiplied rotations, so pitch and yaw are about the airframe's own axes, in
            // this order.
            orientation.rotateX(pitchErr * vane);
            orientation.rotateY(-yawErr * vane);
        }

        normalizeOrientation();
        syncEntityFromOrientation();
    }

    /**
     * Hover attitude box: at low speed the pitch is bounded to
     * ±hoverPitchLimit — softly when the frame started inside the box,
     * by a capped step back toward it when it started outside.
     */
    private void applyHoverBox(float frameDelt, float pitchBefore) {
        // At or above this speed the hover box does nothing.
        if (body.getDeltaMovement().length() >= 0.15f) return;   // fast enough — box inert
        PhysicsSheet.Flight flight =
                PhysicsSheet.of(body).flight();


        float pitch = FaunaFlightRotationComponent.decomposeSwingTwist(orientation)[0];
        // Per-tick rate scaled to this frame. A rate of 2 at a frameDelt of 0.025 is a 1° step.
        float step = flight.hoverBoxRate() * 20.0f * frameDelt;
        float limit = flight.hoverPitchLimit();
        float boxedPitch;
        // Whether the frame started inside the box is judged on pitchBefore, not on the pitch
        // after input.
        if (Math.abs(pitchBefore) <= limit)
            // Inside the box: soft bound toward the limit.
            boxedPitch = softLimit(pitchBefore, pitch, limit);
        else
            // Outside the box: step back toward it.
            boxedPitch = towardBox(pitch, limit, step);
        pitchAboutLevel(boxedPitch - pitch);
    }

    /** A body-local axis in world space. */
    public Vec3 bodyAxis(float x, float y, float z) {
        if (!orientationInitialized) initializeOrientation();
        // Columns of the orientation: for example, (0, 0, −1) gives the nose in world space.
        Vector3f axis = orientation.transform(new Vector3f(x, y, z), new Vector3f());
        return new Vec3(axis.x, axis.y, axis.z);
    }

    /**
     * The aquatic analogue of the hover box. Roll rights itself toward level
     * and, at the surface, is held within the surface roll. Pitch rights
     * itself too; a non-diver is bounded to the surface pitch, while a diver
     * at the surface and below the breach speed has a nose pitched past the
     * surface tilt eased back up to it.
     */
    private void applyWaterBox(float frameDelt, float pitchBefore) {
        WaterEngine swim = body.componentRegistry.get(WaterEngine.class);
        PhysicsSheet.Water water =
                PhysicsSheet.of(body).water();
        // With no WaterEngine the body is never treated as at the surface.
        boolean surface = swim != null && swim.atSurface();
        float box = water.righting() * frameDelt;

        // Roll — relax toward level, then (at the surface) toward the resting roll box.
        float roll = FaunaFlightRotationComponent.decomposeSwingTwist(orientation)[2];
        // A NaN roll, from a near-vertical nose, skips the roll correction for this frame.
        if (!Float.isNaN(roll)) {
            float next = roll - SwimSteer.righting(
                    roll, water.righting(), frameDelt);
            if (surface) next = towardBox(next, water.surfaceRoll(), box);
            orientation.rotateZ((roll - next) * DEG_TO_RAD);
            normalizeOrientation();
            syncEntityFromOrientation();
        }

        // Pitch — relax toward level, then bound it.
        float pitch = FaunaFlightRotationComponent.decomposeSwingTwist(orientation)[0];
        float next = pitch - SwimSteer.righting(
                pitch, water.pitchRighting(), frameDelt);
        float limit = water.surfacePitch();
        if (!diver()) {
            next = Math.abs(pitchBefore) <= limit
                    ? softLimit(pitchBefore, next, limit) : towardBox(next, limit, box);
        } else if (surface && body.getDeltaMovement().length() < water.breachSpeed() && next < -limit) {
            // Pitched past the surface tilt, near-still: bleed the nose back up to it.
            next = Math.min(-limit, next + box);
        }
        pitchAboutLevel(next - pitch);
    }

    /**
     * Pitch the nose by the given correction (degrees) about the horizontal
     * axis perpendicular to it.
     */
    private void pitchAboutLevel(float correction) {
        if (correction == 0f) return;
        Vector3f nose = orientation.transform(new Vector3f(0f, 0f, -1f), new Vector3f());
        // The axis vanishes for a vertical nose, where no correction is applied.
        Vector3f across = new Vector3f(nose).cross(0f, 1f, 0f);
        if (across.lengthSquared() < 1.0e-6f) return;
        across.normalize();
        // rotateLocal pre-multiplies, so the rotation is about this world-space axis.
        orientation.rotateLocal(-correction * DEG_TO_RAD, across.x, across.y, across.z);
        normalizeOrientation();
        syncEntityFromOrientation();
    }

    /**
     * Bound pitch softly at the limit. A move that does not go outward is
     * left alone; otherwise the starting pitch is mapped through atanh, the
     * outward delta added, and the result mapped back through tanh, so the
     * pitch approaches but never exceeds the limit.
     */
    static float softLimit(float before, float after, float limit) {
        // Moves toward level, or of equal size, pass through untouched, so the bound only resists
        // outward motion.
        if (Math.abs(after) <= Math.abs(before)) return after;  // not outbound
        // When the move crosses level, the outward part is measured from 0 and not from the old
        // pitch of opposite sign.
        float from = Math.signum(after) == Math.signum(before) ? before : 0f;
        // 0.5·log((1+r)/(1−r)) is atanh(r). Clamping r just inside ±1 keeps the log finite when
        // the start sits on the limit. For example, with limit 30, before 15 and after 20:
        // atanh(0.5)·30 ≈ 16.48, plus 5 gives 21.48, and tanh(21.48/30) ≈ 0.614, so the result is
        // ≈ 18.4.
        double ratio = Math.max(-0.999999, Math.min(0.999999, (double) from / limit));
        double effort = (limit * 0.5 * Math.log((1.0 + ratio) / (1.0 - ratio))
                + (after - from)) / limit;
        // The share is capped at ±0.999, so the result never gets past 0.999 × limit.
        double share = Math.max(-HOVER_EDGE_SHARE, Math.min(HOVER_EDGE_SHARE, Math.tanh(effort)));
        return (float)(limit * share);
    }

    static float towardBox(float value, float limit, float step) {
        // The step never overshoots the edge. With limit 30 and step 5, a value of 40 becomes 35,
        // and 32 becomes 30.
        if (value > limit) return Math.max(limit, value - step);
        if (value < -limit) return Math.min(-limit, value + step);
        return value;
    }

    /**
     * Rebuild the orientation from 2D yaw (degrees), pitch and roll (radians)
     * by the same convention initializeOrientation uses. prevOrientation is
     * only set when the orientation was not yet initialized. eulerDrawn makes
     * the renderer draw the current orientation instead of the slerp.
     */
    public void flush2DIntent(float yawDeg, float pitchRad, float rollRad) {
        orientation.identity();
        // pitchRad goes in without negation, so it must already carry the sign that
        // initializeOrientation gets by negating xRot in degrees.
        orientation.rotateY(-(yawDeg - 180.0f) * DEG_TO_RAD);
        orientation.rotateX(pitchRad);
        orientation.rotateZ(rollRad);
        if (!orientationInitialized) prevOrientation.set(orientation);
        orientationInitialized = true;
        // Stays set until setRolling engages again, so every later render reads the current matrix
        // with no slerp.
        eulerDrawn = true;
    }

    /**
     * Record the body-local velocity and the body-local rotation since the
     * previous call. Called each client tick while in a 3D medium and not rolling.
     */
    public void captureTickIntent() {
        // The first call after (re)engagement only takes the snapshot, so no delta is measured
        // against a stale matrix.
        if (!intentSnapshotInitialized) {
            intentSnapshotInitialized = true;
            prevTickOrientation.set(orientation);
            return;
        }
        Vec3 dVel = body.getDeltaMovement();
        Vector3f worldVel = new Vector3f((float)dVel.x, (float)dVel.y, (float)dVel.z);
        Vector3f localVel = new Vector3f();
        orientation.transformTranspose(worldVel, localVel);
        prevRelVelX = lastRelVelX; prevRelVelY = lastRelVelY; prevRelVelZ = lastRelVelZ;
        lastRelVelX = localVel.x;
        lastRelVelY = -localVel.y;  // convention: negative = moving up
        lastRelVelZ = localVel.z;

        // Decompose the orientation change into euler components in the body's own frame.
        Matrix3f localDelta = new Matrix3f();
        // prev transposed times curr gives this tick's rotation in the previous tick's body frame.
        prevTickOrientation.transpose(localDelta);
        localDelta.mul(orientation);

        // Float drift can push the entry just past ±1, where asin would return NaN, hence the
        // clamp.
        float localPitch = (float) Math.asin(Mth.clamp(-localDelta.m21(), -1.0, 1.0)) * RAD_TO_DEG;
        float localYaw = (float) Math.atan2(localDelta.m20(), localDelta.m22()) * RAD_TO_DEG;
        float localRoll = (float) Math.atan2(localDelta.m01(), localDelta.m11()) * RAD_TO_DEG;

        prevRelRotPitch = lastRelRotPitch; prevRelRotYaw = lastRelRotYaw; prevRelRotRoll = lastRelRotRoll;
        lastRelRotPitch = localPitch; lastRelRotYaw = localYaw; lastRelRotRoll = localRoll;

        // Record ω for lagged lookups
        localOmegaHistory[omegaHistoryPointer] = new Vec3(localPitch, localYaw, localRoll);
        // Wraps after 40 entries, overwriting the oldest.
        omegaHistoryPointer = (omegaHistoryPointer + 1) % OMEGA_BUFFER_SIZE;

        prevTickOrientation.set(orientation);
    }

    public float getRelVelX(float pt) { return Mth.lerp(pt, prevRelVelX, lastRelVelX); }
    public float getRelVelY(float pt) { return Mth.lerp(pt, prevRelVelY, lastRelVelY); }
    public float getRelVelZ(float pt) { return Mth.lerp(pt, prevRelVelZ, lastRelVelZ); }
    
    public float getRelRotPitch(float pt) { return Mth.lerp(pt, prevRelRotPitch, lastRelRotPitch); }
    public float getRelRotYaw(float pt) { return Mth.lerp(pt, prevRelRotYaw, lastRelRotYaw); }
    public float getRelRotRoll(float pt) { return Mth.lerp(pt, prevRelRotRoll, lastRelRotRoll); }

    /**
     * Returns the body-local angular velocity at a specific historical lag.
     * @param ticksBack How many ticks in the past to look (0 = current, 1 = last tick, etc.)
     * @param partialTick Interpolation factor for smoothness
     */
    public Vec3 getLocalOmegaAtLag(int ticksBack, float partialTick) {
        // omegaHistoryPointer is the index of the NEXT slot to be written.
        // So the most recent value is at (pointer - 1).
        int curr = (omegaHistoryPointer - ticksBack - 1 + OMEGA_BUFFER_SIZE) % OMEGA_BUFFER_SIZE;
        int prev = (omegaHistoryPointer - ticksBack - 2 + OMEGA_BUFFER_SIZE) % OMEGA_BUFFER_SIZE;
        
        Vec3 cV = localOmegaHistory[curr];
        Vec3 pV = localOmegaHistory[prev];
        
        return new Vec3(
            Mth.lerp(partialTick, pV.x, cV.x),
            Mth.lerp(partialTick, pV.y, cV.y),
            Mth.lerp(partialTick, pV.z, cV.z)
        );
    }

    // ====================================================================
    // APPLY RAW ROTATION (Matrix-based)
    // ====================================================================

    /**
     * Apply pitch, yaw, and roll directly, with no pitch cap.
     */
    public void applyRotation(float pitch, float yaw, float roll) {
        applyRotation(pitch, yaw, roll, Float.MAX_VALUE);
    }

    /**
     * Agility weighting of the roll rate: agility raised to the attitude's
     * rollAgility exponent, or 1 when that exponent is zero.
     */
    static double rollWeight(float agility, PhysicsSheet.Attitude attitude) {
        // With exponent 0 the weight is 1. The 0.001 floor keeps agility 0 from giving infinity
        // with a negative exponent. Agility 2 with exponent 0.5 gives ≈ 1.414.
        if (attitude.rollAgility() == 0f) return 1.0;
        return Math.pow(Math.max(0.001, agility), attitude.rollAgility());
    }

    /**
     * The roll authority chain, one definition for every caller: authority
     * × throttle penalty × agility weighting.
     */
    static double rollGain(double rollAuthority, double speedPenalty, double rollWeight) {
        return rollAuthority * speedPenalty * rollWeight;
    }

    public double rollGain() {
        PhysicsSheet.Flight flight =
                body.flightNumbers();
        PhysicsSheet.Attitude attitude =
                body.attitudeNumbers();
        double envelope = FaunaRotationModifiers.computeAirspeedEnvelope(body);
        // Authority runs from the hover value at rest to 1 at full envelope. Hover 0.4 at envelope
        // 0.5 gives 0.7.
        double authority = attitude.rollAuthorityHover()
                + envelope * (1.0 - attitude.rollAuthorityHover());
        double penalty = 1.0 / (1.0 + body.getThrottleLevel()
                * flight.turnSpeedPenalty() * attitude.rotationPenaltyScale());
        return rollGain(authority, penalty, rollWeight(body.getStatSheet().agility(), attitude));
    }

    /** Airspeed as the roll authority sees it — throttle's contribution included. */
    private double airspeed() {
        double top = body.getAttributeValue(Attributes.FLYING_SPEED);
        // Whichever is larger: the throttle's share of top speed or the actual speed.
        return Math.max(body.getThrottleLevel() * top, body.getDeltaMovement().length());
    }

    /**
     * Roll authority for a dodge at the current airspeed (relative to the
     * roll reference speed), weighted by agility.
     */
    public double dodgeAuthority() {
        PhysicsSheet.Attitude attitude =
                body.attitudeNumbers();
        double envelope = FaunaRotationModifiers.envelopeAt(
                body, airspeed() / PhysicsSheet.of(body).flight().rollReferenceSpeed());
        double authority = attitude.rollAuthorityHover()
                + envelope * (1.0 - attitude.rollAuthorityHover());
        return authority * rollWeight(body.getStatSheet().agility(), attitude);
    }

    /**
     * The rate at which a dodge actually banks the body: dodgeAuthority
     * times a turn-speed penalty based on the airspeed share of top speed.
     */
    public double dodgeRollGain() {
        PhysicsSheet.Flight flight =
                body.flightNumbers();
        PhysicsSheet.Attitude attitude =
                body.attitudeNumbers();
        double top = body.getAttributeValue(Attributes.FLYING_SPEED);
        // A top speed of 0 or less is treated as full share, avoiding a division by zero.
        double share = top <= 0 ? 1.0 : Math.min(1.0, airspeed() / top);
        double penalty = 1.0 / (1.0 + share * flight.turnSpeedPenalty()
                * attitude.rotationPenaltyScale());
        return dodgeAuthority() * penalty;
    }

    /**
     * Apply a rotation step to the orientation matrix, with the pitch step
     * clamped to ±maxPitchDegrees. Yaw and roll are not clamped.
     */
    public void applyRotation(float pitch, float yaw, float roll, float maxPitchDegrees) {
        if (!orientationInitialized) {
            initializeOrientation();
        }

        // APPLY DIRECTLY VIA MATRIX ROTATION
        PhysicsSheet.Flight flight =
                body.flightNumbers();
        float agility  = body.getStatSheet().agility();
        float pitchRate = flight.pitchRate() * agility;
        float yawRate   = flight.yawRate()   * agility;

        // Airspeed factor: hover authority at rest, rising to full authority with the envelope.
        double speedEnvelope = FaunaRotationModifiers.computeAirspeedEnvelope(body);
        PhysicsSheet.Attitude attitude =
                body.attitudeNumbers();
        double pitchAeroFactor = attitude.pitchAuthorityHover()
                + (speedEnvelope * (1.0 - attitude.pitchAuthorityHover()));
        double yawAeroFactor = attitude.yawAuthorityHover()
                + (speedEnvelope * (1.0 - attitude.yawAuthorityHover()));
        double rollAeroFactor = attitude.rollAuthorityHover()
                + (speedEnvelope * (1.0 - attitude.rollAuthorityHover()));
        // Dividing by (1 + throttle * penalty * scale) slows turning as throttle rises.
        double throttle      = body.getThrottleLevel();
        // For example, throttle 1 with penalty 0.5 and scale 1 gives 1/1.5, so turning runs at two
        // thirds of its rate.
        double speedPenalty  = 1.0 / (1.0 + throttle * flight.turnSpeedPenalty() * attitude.rotationPenaltyScale());
        double actualPitchRate = pitchRate * pitchAeroFactor * speedPenalty;
        double actualYawRate   = yawRate   * yawAeroFactor   * speedPenalty;
        double actualRollRate  = rollGain(rollAeroFactor, speedPenalty, rollWeight(agility, attitude));

        // ── CLAMP PITCH IN DEGREES ──
        double pitchCommandOnly = Mth.clamp(actualPitchRate * pitch,
                -maxPitchDegrees, maxPitchDegrees);

        // Convert degrees to radians; all three rotations are inverted
        float pitchStep = (float)(-pitchCommandOnly * DEG_TO_RAD);
        float yawStep   = (float)(-actualYawRate    * yaw   * DEG_TO_RAD);
        float rollStep  = (float)(-actualRollRate * roll * DEG_TO_RAD);

        // APPLY TO MATRIX (not Euler!)
        orientation.rotateX(pitchStep);
        orientation.rotateY(yawStep);
        orientation.rotateZ(rollStep);
        
        // Normalize every 20 calls to prevent floating point drift
        normalizeCounter++;
        // Repeated small rotations drift from orthonormal. Normalizing every 20th call bounds that
        // drift without a quaternion round trip each frame.
        if (normalizeCounter >= 20) {
            normalizeCounter = 0;
            normalizeOrientation();
        }

        // Sync entity rotation from matrix (MC reads this for camera, rendering, etc.)
        syncEntityFromOrientation();
    }

    /**
     * Extract Euler angles from orientation matrix and update the entity rotation.
     * This is called every frame to keep MC's systems in sync.
     */
    private void syncEntityFromOrientation() {
        float currentPitch = body.getXRot();
        float currentYaw = body.getYRot();

        // DECOMPOSE TO EULER ANGLES (NaN yaw/roll near ±90 keep the current values)
        float[] pyr = decomposeSwingTwist(orientation);
        float newPitch = pyr[0];
        // NaN means the nose is near vertical, where yaw and roll cannot be read, so the current
        // values are kept.
        float newYaw = Float.isNaN(pyr[1]) ? currentYaw : pyr[1];
        float newRoll = Float.isNaN(pyr[2]) ? roll : pyr[2];

        // Pitch is clamped to ±90 before the delta, so xRotO moves by exactly what xRot moved.
        float newPitchClamped = Mth.clamp(newPitch, -90f, 90f);
        float deltaPitch = newPitchClamped - currentPitch;
        
        // Calculate proper delta for yaw across the +/- 180 boundary
        float deltaYaw = Mth.wrapDegrees(newYaw - currentYaw);

        // UPDATE ENTITY ROTATION
        body.setXRot(Mth.clamp(newPitch, -90f, 90f));
        // ADD Delta to OLD ROTATIONS to preserve sub-tick interpolation
        body.xRotO += deltaPitch;
        
        body.setYRot(currentYaw + deltaYaw);
        body.yRotO += deltaYaw;

        body.yBodyRot = body.getYRot();
        body.yBodyRotO += deltaYaw;
        body.yHeadRot += deltaYaw;
        body.yHeadRotO += deltaYaw;

        LivingEntity driver = body.getControllingPassenger();
        if (driver instanceof Player player) {
            // While free-looking, the player's camera is left alone.
            if (!body.supportsThreeDMedium() || !body.isFreeLooking()) {
                if (freeLookExitTimer > 0) {
                    float exit = PhysicsSheet.of(body)
                            .attitude().freeLookExitLerp();
                    // rotLerp takes the short way across ±180.
                    float smoothY = Mth.rotLerp(exit, player.getYRot(), body.getYRot());
                    float smoothX = Mth.rotLerp(exit, player.getXRot(), body.getXRot());
                    player.setYRot(smoothY);
                    player.setXRot(smoothX);
                } else {
                    player.setXRot(body.getXRot());
                    player.setYRot(body.getYRot());
                    // The snap copies the old values too, so the camera does not interpolate
                    // toward the body. The easing branch sets only current values.
                    player.xRotO = body.xRotO;
                    player.yRotO = body.yRotO;
                }
            }
        }
        
        // ROLL - wrapped to [-180, 180)
        prevRoll = this.roll;
        this.roll = Mth.wrapDegrees(newRoll);
    }

    public void tick() {
        // Skip the snap when stepRoll already stored this tick (rollSteppedTick).
        if (rollSteppedTick != body.tickCount) {
            prevRoll = roll;
        }

        if (orientationInitialized) {
            // Measure this tick's spin before overwriting the previous matrix.
            measureSpin();
            prevOrientation.set(orientation);
        }

        // Strafe-banking visual lean (degrees), driven by strafeLevel, which
        // eases toward the held strafe input and is shaped by strafeDrive()'s
        // smoothstep (x²(3-2x)). Zero outside a rolling 3D medium.
        prevStrafeLean = strafeLean;
        boolean threeD = isRolling && body.inThreeDMedium();
        LivingEntity rider = body.getControllingPassenger();
        RiderInputComponent riderInput = body.componentRegistry.get(RiderInputComponent.class);
        float held = (threeD && riderInput != null) ? Mth.clamp(riderInput.getStrafe(), -1f, 1f) : 0f;
        // Moves by at most 0.10 a tick, so going from rest to full strafe takes 10 ticks.
        strafeLevel = Mth.approach(strafeLevel, held, 0.10f);
        float lean = 0f;
        if (threeD) {
            PhysicsSheet.Flight air = 
                    PhysicsSheet.of(body).flight();
            if (body.isAquatic()) {
                // Swimming has no throttle: the lean follows the drive linearly.
                lean = strafeDrive() * air.strafeLean();
            } else {
                double top = body.getAttributeValue(Attributes.FLYING_SPEED);
                lean = air.strafeLean()
                        * FlightEngine
                                .strafeShare(strafeDrive(), air.strafeSpeed(),
                                             body.getThrottleLevel() * top, top)
                        / Math.max(0.001f, air.strafeSpeed());
            }
            var rolls = body.componentRegistry.get(RollComponent.class);
            if (rolls != null && rolls.dodging() && !rolls.spinning()) {
                // A non-spinning dodge leans toward its side, scaled by its speed share.
                lean = rolls.dodgeSide() * air.strafeLean() * rolls.dodgeSpeedShare();
            } else if (rolls != null && rolls.rollingOver()) {
                // While rolling over, the lean decays by half each tick.
                lean = strafeLean * 0.5f;
            }
        }
        strafeLean = lean;
        prevSinkLean = sinkLean;
        float sinkTarget = 0f;
        if (body.isAquatic() && body.steeredByRider() && rider != null
                && rider.isShiftKeyDown() && body.getStatSheet() != null) {
            double full = WaterEngine
                    .topSpeed(body, body.getStatSheet())
                    * PhysicsSheet.of(body).water().sink();
            if (full > 1.0e-4) {
                // Lean up to 30° by the share of the full sink speed descended this tick.
                sinkTarget = 30f * (float) Mth.clamp((body.yo - body.getY()) / full, 0, 1);
            }
        }
        // Closes a fixed share of the gap each tick.
        sinkLean += (sinkTarget - sinkLean) * PhysicsSheet.of(body).flight().strafeLeanRate();
        // The wind's crab eases toward its target the same way.
        prevWindCrab = windCrab;
        windCrab += (crabTarget() - windCrab) * PhysicsSheet.of(body).flight().strafeLeanRate();

        // ── FREE-LOOK RELEASE ──
        // When free-look ends, arm the exit timer so syncEntityFromOrientation()
        // eases the player's camera back to the body instead of snapping it.
        if (body.supportsThreeDMedium()) {
            boolean isFreeLooking = body.isFreeLooking();
            // Armed only on the tick free-look turns off. The timer is decremented in this same
            // tick.
            if (wasFreeLooking && !isFreeLooking) {
                // Just released free-look — arm the exit timer.
                freeLookExitTimer = PhysicsSheet.of(body)
                        .attitude().freeLookExitTicks();
            }
            wasFreeLooking = isFreeLooking;
        }
        if (freeLookExitTimer > 0) freeLookExitTimer--;
    }

    /**
     * THE RENDER METHOD.
     * - If LOCAL DRIVING (or drawn from 2D intent): Return CURRENT orientation
     * - Otherwise: Interpolate between prev and current orientation (smooth)
     */
    public Quaternionf getRenderOrientation(float partialTick) {
        if (!orientationInitialized) {
            // The yaw offset is +180 here and −180 in initializeOrientation. The two are 360°
            // apart and describe the same rotation, applied in the same Y, X, Z order.
            return new Quaternionf().rotationYXZ(
                    -(body.getYRot()+180f) * DEG_TO_RAD,
                    -body.getXRot() * DEG_TO_RAD,
                    roll * DEG_TO_RAD
            );
        }

        if (localPlayerDriving || eulerDrawn) {
            // PILOT: Render current fresh state to keep visuals in sync with input
            return new Quaternionf().setFromUnnormalized(orientation);
        } else {
            // NPC/REMOTE: spherical interpolation between the tick states
            Quaternionf qOld = new Quaternionf().setFromUnnormalized(prevOrientation);
            Quaternionf qNew = new Quaternionf().setFromUnnormalized(orientation);
            // Slerp interpolates tick states for bodies not driven locally.
            return qOld.slerp(qNew, partialTick);
        }
    }

    /**
     * The current pitch in radians, extracted from the orientation matrix.
     * Negated because getXRot uses degrees and [+] is downward.
     */
    public float getCurrentPitchRadians() {
        // Before initialization the entity pitch is used, with the same sign flip.
        if (!orientationInitialized) return -body.getXRot() * DEG_TO_RAD;
        float[] pyr = decomposeSwingTwist(orientation);
        return -pyr[0] * DEG_TO_RAD;
    }

    /** Interpolated version for rendering. partialTick: 0.0 = tick start, 1.0 = tick end */
    public float getRoll(float partialTick) {
        // If we are locally driving, we don't lerp, we want our input to feel 1:1
        if (partialTick == 1.0f || (isRolling && localPlayerDriving)) return getRoll();
        return Mth.rotLerp(partialTick, prevRoll, getRoll());
    }

    public float getRoll() {
        return roll;
    }

    /**
     * Swing-twist decomposition relative to world UP.
     * Returns [pitch, yaw, roll] in degrees; yaw and roll are NaN when the
     * nose is too close to vertical to determine them.
     */
    public static float[] decomposeSwingTwist(Matrix3f m) {
        // 1. Forward vector (-Z)
        Vector3f forward = m.transform(new Vector3f(0, 0, -1), new Vector3f());

        // 2. Pitch: -asin of the forward vector's world-Y component.
        float pitch = (float) Math.toDegrees(Math.asin(Mth.clamp(-forward.y(), -1f, 1f)));
        
        // 3. Yaw. Near the pole (pitch ≈ ±90) the horizontal projection is too
        //    short for atan2 to be meaningful; return NaN so callers keep their
        //    current yaw.
        double horizLen = Math.sqrt(forward.x() * forward.x() + forward.z() * forward.z());
        // A horizontal length of 0.08 corresponds to |pitch| above about 85.4°.
        if (horizLen <= 0.08) {
            return new float[] { pitch, Float.NaN, Float.NaN };
        }

        float yaw;
        yaw = (float) Math.toDegrees(Math.atan2(-forward.x(), forward.z()));

        // 4. Roll: the local UP measured against the neutral up, i.e. world UP
        //    with its component along forward removed.
        Vector3f up = m.transform(new Vector3f(0, 1, 0), new Vector3f());

        // Neutral World UP (+Y perpendicular to forward)
        Vector3f worldUp = new Vector3f(0, 1, 0);
        Vector3f neutralUp = new Vector3f(worldUp).sub(new Vector3f(forward).mul(worldUp.dot(forward))).normalize();
        
        // Safety catch for a degenerate neutral up.
        if (neutralUp.lengthSquared() < 0.001f) {
            return new float[] { pitch, yaw, Float.NaN };
        }
        
        Vector3f neutralRight = new Vector3f(forward).cross(worldUp).normalize();
        // Positive when the local up leans toward neutralRight, which is forward × world up.
        float roll = (float) Math.toDegrees(Math.atan2(up.dot(neutralRight), up.dot(neutralUp)));

        return new float[] { pitch, yaw, roll };
    }

    /**
     * Orientation-matrix camera angles for a rider — the swing-twist
     * decomposition with NaN yaw/roll replaced by the current entity yaw and roll.
     *
     * @return {@code [yaw, pitch, roll]} in degrees
     */
    public float[] getStableCameraAngles() {
        if (!orientationInitialized)
            return new float[]{ body.getYRot(), body.getXRot(), roll };
        float[] pyr = decomposeSwingTwist(orientation);
        float stableYaw = Float.isNaN(pyr[1]) ? body.getYRot() : pyr[1];
        // Order here is yaw, pitch, roll, unlike decomposeSwingTwist's pitch, yaw, roll.
        float stablePitch = pyr[0];
        float stableRoll = Float.isNaN(pyr[2]) ? roll : pyr[2];
        return new float[]{ stableYaw, stablePitch, stableRoll };
    }

    public void setRoll(float roll) {
        // Non-finite input is ignored. Setting prevRoll equal makes the jump show with no
        // interpolation.
        if (!Float.isFinite(roll)) return;
        this.roll = Mth.wrapDegrees(roll);
        this.prevRoll = this.roll;
    }

    /**
     * Step the roll: keep the previous one for render interpolation, and mark
     * this tick so tick() does not overwrite prevRoll with the new roll.
     */
    public void stepRoll(float roll) {
        if (!Float.isFinite(roll)) return;
        this.prevRoll = this.roll;
        this.roll = Mth.wrapDegrees(roll);
        this.rollSteppedTick = body.tickCount;
    }

    /**
     * MIN_VALUE never equals a real tickCount, so tick() updates prevRoll until the first
     * stepRoll.
     */
    private int rollSteppedTick = Integer.MIN_VALUE;
    
    public float getStrafeLean(float pt) {
        return Mth.lerp(pt, prevStrafeLean, strafeLean);
    }

    private float strafeLevel;

    /**
     * The held sideways drive (±1.0), eased by smoothstep (x²(3-2x)) with
     * the sign of strafeLevel.
     */
    public float strafeDrive() {
        float a = Math.abs(strafeLevel);
        // For example, strafeLevel −0.3 gives −(0.09 × 2.4) = −0.216, and ±1 stays ±1.
        return Math.signum(strafeLevel) * a * a * (3f - 2f * a);
    }

    public float getSinkLean(float pt) {
        return Mth.lerp(pt, prevSinkLean, sinkLean);
    }

    private float windCrab = 0f;
    private float prevWindCrab = 0f;

    /**
     * The lean the wind gives the body, as {@code [pitch, yaw, roll]} in degrees like
     * decomposeSwingTwist. Only the yaw is set: the crab that turns the nose into the share of
     * the crosswind the wing holds.
     */
    public float[] windLean(float pt) {
        return new float[] { 0f, Mth.lerp(pt, prevWindCrab, windCrab), 0f };
    }

    /**
     * The crab yaw windCrab eases toward: the held crosswind against the horizontal speed (floored
     * at 0.1), scaled by the configured lean. Zero unless flying.
     */
    private float crabTarget() {
        if (!body.isFlying()) return 0f;
        Vec3 air = FlightEngine.air(body);
        double held = FlightEngine.across(body, air) * PhysicsSheet.of(body).flight().windHold();
        if (held == 0.0) return 0f;
        double speed = Math.max(0.1, body.getDeltaMovement().horizontalDistance());
        return (float) (Math.toDegrees(Math.atan2(held, speed)) * WindSettings.now().lean());
    }

    public boolean isRolling() {
        return isRolling;
    }

    /** The heading being pushed toward — NaN means none. */
    private float commandedHeading = Float.NaN;

    /** Set the heading to push toward. */
    public void commandHeading(float yaw) {
        this.commandedHeading = yaw;
    }

    /** Stop pushing toward a heading. */
    public void clearCommandedHeading() {
        this.commandedHeading = Float.NaN;
    }

    public void setRolling(boolean rolling) {
        // A fresh engage rebuilds the matrix from the entity's angles on first use and drops the
        // eulerDrawn render mode.
        if (rolling && !isRolling) {
            // Just enabled roll mode. Force re-initialize from current entity state
            // so we don't have a stale matrix from previous session.
            orientationInitialized = false;
            eulerDrawn = false;

            // Aquatic bodies start each rolling spell at zero roll.
            if (body.isAquatic()) {
                roll     = 0.0f;
                prevRoll = 0.0f;
            }
        }
        // Clearing the snapshot flag makes the next captureTickIntent take a new snapshot, not
        // measure across the gap.
        if (!rolling && isRolling) {
            // Reset the input buffer on disengage, so the next engage
            // doesn't flush stale input.
        pendingInputPitch = 0.0;
        pendingInputYaw = 0.0;
        pendingInputRoll = 0.0;
        intentSnapshotInitialized = false;
        localPlayerDriving = false;
        }

        isRolling = rolling;
    }

    /**
     * The server runs the same per-tick bookkeeping as the client's tick().
     */
    @Override public void serverTick() { tick(); }

    /**
     * Measure this tick's orientation change as an axis and angle (the
     * rotation prev→curr as seen from prev), stored as the spin axis and
     * rate. Skipped while folded or stalled, when the ballistics own the body.
     */
    private void measureSpin() {
        if (!isRolling) return;
        if (folded() || stalled()) return;    // ballistics own the body now
        // prev transposed times curr is the rotation from prev to curr in prev's own body frame.
        // The axis therefore sits in body-local axes, which is what applyBallistic's
        // post-multiplying rotate() expects.
        Matrix3f delta = prevOrientation.transpose(new Matrix3f()).mul(orientation);
        AxisAngle4f aa = new AxisAngle4f().set(delta);
        // A zero or non-finite angle clears the rate and keeps the last axis.
        if (Float.isFinite(aa.angle) && aa.angle > 1.0e-5f) {
            spinAxis.set(aa.x, aa.y, aa.z).normalize();
            spinRate = aa.angle;
        } else {
            spinRate = 0f;
        }
    }

    /** Folded wings while flying, or breaching while aquatic. */
    private boolean folded() {
        // A flying body is checked only for folding, never for breaching.
        if (body.isFlying()) {
            FlightEngine flightEngine = body.componentRegistry.get(FlightEngine.class);
            return flightEngine != null && flightEngine.isFolded();
        }
        if (body.isAquatic()) {
            WaterEngine swim = body.componentRegistry.get(WaterEngine.class);
            return swim != null && swim.breaching();
        }
        return false;
    }

    /** Whether the flight engine reports a stall. */
    private boolean stalled() {
        // Only a flying body can stall.
        if (!body.isFlying()) return false;
        FlightEngine engine =
                body.componentRegistry.get(FlightEngine.class);
        return engine != null && engine.isStalled();
    }

    /** Whether the body has a dive module. */
    private boolean diver() {
        return body.componentRegistry.get(DiveModule.class) != null;
    }

    // ============================================================
    // ====================== CLIENT ==============================
    // ============================================================
    @Override
    public void clientTick() {
        if (!body.inThreeDMedium()) {
            // Outside a 3D medium the orientation is reduced to yaw only and roll is zeroed.
            // On the first ground tick (or before initialization) the matrices are
            // snapped so no interpolation happens from the air orientation.
            float currentYaw = body.getYRot();
            boolean firstGroundTick = false;
            if (body.supportsThreeDMedium()) {
                WalkEngine walk = body.componentRegistry.get(WalkEngine.class);
                if (walk != null) {
                    // Only the air-to-ground transition counts. That tick falls through to the
                    // snap below, so prevOrientation equals the new yaw-only matrix.
                    if (!walk.isWasGroundLastTick()) {
                        firstGroundTick = true;
                        walk.setWasGroundLastTick(true);
                    }
                }
            }

            // Keeps the old matrix as prev for one slerp into the yaw-only pose, and records only
            // yaw in the ω history.
            if (orientationInitialized && !firstGroundTick) {
                prevOrientation.set(orientation);
                prevTickOrientation.set(orientation);
                orientation.identity();
                orientation.rotateY(-(currentYaw - 180f) * DEG_TO_RAD);
                
                // Record this tick's local yaw change in the history buffer
                Matrix3f localDelta = new Matrix3f();
                prevTickOrientation.transpose(localDelta);
                localDelta.mul(orientation);

                float localYaw = (float) Math.atan2(localDelta.m20(), localDelta.m22()) * RAD_TO_DEG;
                localOmegaHistory[omegaHistoryPointer] = new Vec3(0, localYaw, 0);
                omegaHistoryPointer = (omegaHistoryPointer + 1) % OMEGA_BUFFER_SIZE;
                
                prevRelRotYaw = lastRelRotYaw;
                lastRelRotYaw = localYaw;
                
                roll = 0.0f;
                prevRoll = 0.0f;
                return;
            }

            orientation.identity();
            orientation.rotateY(-(currentYaw - 180f) * DEG_TO_RAD);
            prevOrientation.set(orientation);
            prevTickOrientation.set(orientation);
            roll = 0;
            prevRoll = 0;
            orientationInitialized = true;
            // Writes a zero so lagged lookups see no rotation across the snap.
            localOmegaHistory[omegaHistoryPointer] = Vec3.ZERO;
            omegaHistoryPointer = (omegaHistoryPointer + 1) % OMEGA_BUFFER_SIZE;
            return;
        }

        // In a 3D medium: clear the walk engine's ground flag.
        if (body.supportsThreeDMedium()) {
            WalkEngine walk = body.componentRegistry.get(WalkEngine.class);
            if (walk != null) {
                walk.setWasGroundLastTick(false);
            }
        }

        // While rolling, the input path owns the matrix and no tick intent is recorded.
        if (!isRolling) captureTickIntent();
    }

    @Override
    public void save(CompoundTag tag) {
        tag.putFloat("FaunaRoll", roll);
        tag.putBoolean("FaunaIsRolling", isRolling);
        // Without an initialized matrix no orientation is written, and load then leaves the matrix
        // to be built from the entity angles.
        if (orientationInitialized) {
            Quaternionf q = new Quaternionf().setFromUnnormalized(orientation);
            tag.putFloat("OrientX", q.x());
            tag.putFloat("OrientY", q.y());
            tag.putFloat("OrientZ", q.z());
            tag.putFloat("OrientW", q.w());
        }
    }

    @Override
    public void load(CompoundTag tag) {
        this.roll = tag.getFloat(SaveKeys.of(tag, "FaunaRoll", "DragonRoll"));
        this.prevRoll = this.roll;
        this.isRolling = tag.getBoolean(SaveKeys.of(tag, "FaunaIsRolling", "DragonIsRolling"));
        
        if (tag.contains("OrientW")) {
            Quaternionf q = new Quaternionf(
                tag.getFloat("OrientX"), tag.getFloat("OrientY"),
                tag.getFloat("OrientZ"), tag.getFloat("OrientW"));
            // The stored floats may not be exactly unit, and q.get expects a unit quaternion to
            // give a pure rotation.
            q.normalize();
            q.get(orientation);
            // prev is set equal so the first render does not slerp from a stale matrix.
            prevOrientation.set(orientation);
            orientationInitialized = true;
        }
    }
}
