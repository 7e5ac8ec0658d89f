package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.locomotion.FlightGait;
import net.lannefen.liberanimalium.body.locomotion.WaterDepth;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.FlightTells;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.network.ControlMessageThrottleSync;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The throttle/boost mechanics for 3D media (flight and swimming). Two paths drive the shared
 * {@link #runThrottleDynamics}: the rider's {@link RiderInputComponent} keys and the AI's
 * requested throttle fraction. The pure {@link #throttleStep} stacks the power ramp, brake,
 * boost, pitch-coupled climb bleed / dive gain, the overdrive ceiling and the glide bleed,
 * and the result is stored as the body's throttle level and synced to the server when the
 * local client controls the body.
 */
public class ThrottleComponent implements IFaunaComponent {
    /** Hard ceiling on pitch-coupled throttle overdrive. */
    public static final float THROTTLE_OVERDRIVE_MAX = 2.0F;

    /**
     * Set in onAttach; every method here assumes the component was attached.
     */
    protected FaunaBase body;

    /** Seed the cruise throttle on the next AI throttle tick (see {@link #noteFlightGranted}). */
    private boolean seedThrottleOnNextAiTick;

    /** The throttle ramp and cruise-latch state read and written by {@link #throttleStep}. */
    private final RampState ramp = new RampState();

    @Override
    public void onAttach(FaunaBase host) { this.body = host; }

    /** Per-tick throttle mechanics for a rider: forward input past ±0.1 accelerates or
     * decelerates, with boost, brake and cruise taken from the {@link RiderInputComponent}.
     * Stamina is spent and gates acceleration, brake and boost. No-op off the 3D media or
     * without a rider input component. */
    public float tickThrottleMode(float forwardInput) {
        if (!body.supportsThreeDMedium()) return forwardInput;
        RiderInputComponent riderInput = body.componentRegistry.get(RiderInputComponent.class);
        if (riderInput == null) return forwardInput;
        // Inputs within ±0.1 count as neither, which lets the cruise latch and the glide bleed
        // act.
        boolean isAcceleratingInput = forwardInput > 0.1F;
        boolean isDeceleratingInput = forwardInput < -0.1F;
        // The rider decelerates at the plain rate.
        return runThrottleDynamics(isAcceleratingInput, isDeceleratingInput, riderInput.isBoosting(), riderInput.isBraking(), riderInput.isCruiseRequested(), /*spendsStamina=*/true, 1.0F);
    }

    /** AI twin: the requested {@code targetFraction} becomes an accelerate/decelerate request
     * whenever it lies outside the tracking band around the current throttle, fed into the
     * same throttle step. Stamina is not spent. Afterwards {@code isAccelerating()} is set to
     * whether the target exceeds the band and the body is not diving. No-op off the 3D media. */
    public float tickThrottleModeAI(float targetFraction) {
        if (!body.supportsThreeDMedium()) return targetFraction;
        RiderInputComponent riderInput = body.componentRegistry.get(RiderInputComponent.class);
        // Boost, brake and cruise still come from this component, so the AI path needs it too.
        if (riderInput == null) return targetFraction;
        // Seed the species' cruise throttle on the first tick after flight was granted.
        if (seedThrottleOnNextAiTick) {
            seedThrottleOnNextAiTick = false;
            // The seed is applied before the current throttle is read, so it is this tick's
            // starting value.
            body.setThrottleLevel(PhysicsSheet.of(body).takeoff().cruiseSeed());
        }
        float currentThrottleValue = body.getThrottleLevel();
        float band = PhysicsSheet.of(body).throttle().aiTrackingBand();
        // Example: throttle 0.5 and band 0.05 accelerate only for targets above 0.55 and
        // decelerate only below 0.45. Targets inside the band request neither.
        boolean isAcceleratingInput = targetFraction > currentThrottleValue + band;
        boolean isDeceleratingInput = targetFraction < currentThrottleValue - band;
        // Decelerate faster the higher the current throttle is.
        float decelScale = Math.max(1.0F, 2.0F * currentThrottleValue);
        float adjusted = runThrottleDynamics(isAcceleratingInput, isDeceleratingInput, riderInput.isBoosting(), riderInput.isBraking(), riderInput.isCruiseRequested(), /*spendsStamina=*/false, decelScale);
        // Wing-flap gate only; the returned throttle is unchanged.
        boolean diving = !body.isAquatic() && FlightGait.divingAt(body.getStateContext().getCalculatedPitch());
        // This overwrites the accelerating flag that runThrottleDynamics just stored, comparing
        // against the band alone rather than the current throttle. This write is not sent to the
        // server.
        body.setAccelerating(targetFraction > band && !diving);
        return adjusted;
    }

    /** Shared throttle core: gathers the per-tick inputs, runs {@link #throttleStep}, and when
     * the throttle or a flag changed stores them and syncs them to the server.
     *
     * <p>{@code spendsStamina} is whether a depleted stamina pool blocks acceleration, brake
     * and boost; {@code decelScale} multiplies the decelerate step. */
    private float runThrottleDynamics(boolean isAcceleratingInput, boolean isDeceleratingInput, boolean boost, boolean brake, boolean cruiseRequested, boolean spendsStamina, float decelScale) {
        float currentThrottleValue = body.getThrottleLevel();
        PhysicsSheet.Flight flight = body.flightNumbers();
        // Aquatic bodies use the raw rotation pitch, others the calculated one. Climb bleed and
        // dive gain are the species value times the stat multiplier. For non-aquatic bodies, dive
        // gain also shrinks with the water depth share, e.g. a share of 0.25 leaves 75% of the
        // gain. Stamina only blocks when spendsStamina is set.
        ThrottleInputs in = new ThrottleInputs(currentThrottleValue, body.getStatSheet().acceleration(), spendsStamina && body.getStaminaSystem().isStaminaDepleted(), FlightTells.climbing(body), body.isAquatic() ? body.getXRot() : body.getStateContext().getCalculatedPitch(), body.isActivelyRolling(), body.diveCap(), flight.forwardOverdriveCap(), flight.overdriveBleed(), flight.glideBleed(), flight.climbBleed() * body.getStatSheet().climbBleed(), flight.diveGain() * body.getStatSheet().diveGain() * (body.isAquatic() ? 1.0F : 1.0F - (float) WaterDepth.share(body)), decelScale, body.throttleNumbers());
        ThrottleResult result = throttleStep(isAcceleratingInput, isDeceleratingInput, boost, brake, cruiseRequested, in, ramp);
        float nextThrottle = result.nextThrottle();
        // The cruise latch may have turned acceleration on, so the stored and synced flag is the
        // effective one, not the raw input.
        isAcceleratingInput = result.acceleratingInput();
        // Values are written and sent only on a change, so a steady tick sends no packet.
        if (nextThrottle != currentThrottleValue || isAcceleratingInput != body.isAccelerating() || isDeceleratingInput != body.isDecelerating()) {
            body.setThrottleLevel(nextThrottle);
            body.setAccelerating(isAcceleratingInput);
            body.setDecelerating(isDeceleratingInput);
            // Only the client controlling the body sends; the server and other clients just store
            // the values.
            if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
                FaunaNetwork.sendToServer(new ControlMessageThrottleSync(nextThrottle, isAcceleratingInput, isDeceleratingInput));
            }
        }
        return body.getThrottleLevel();
    }

    // ── The per-tick throttle inputs, gathered by the component. ──
    public record ThrottleInputs(float currentThrottleValue, float accelStat, boolean staminaDepleted, boolean climbing, float pitch, boolean activelyRolling, float diveOverdriveCap, float forwardOverdriveCap, float overdriveBleed, float glideBleed, float climbBleed, float diveGain, float decelScale, PhysicsSheet.Throttle cfg) {}

    // ── The throttle step's output: the next level + the effective accelerate flag. ──
    public record ThrottleResult(float nextThrottle, boolean acceleratingInput) {}

    /**
     * One pure throttle step: takes the current throttle, the input flags and the per-tick
     * inputs, updates the {@link RampState}, and returns the next throttle together with the
     * accelerate flag (which the cruise latch may have turned on).
     */
    public static ThrottleResult throttleStep(boolean isAcceleratingInput, boolean isDeceleratingInput, boolean boost, boolean brake, boolean cruiseRequested, ThrottleInputs in, RampState ramp) {
        float currentThrottleValue = in.currentThrottleValue();
        float accelStat = in.accelStat();
        PhysicsSheet.Throttle cfg = in.cfg();
        float throttleIncrement = accelStat * cfg.step();
        float boostRate = accelStat * cfg.boost();
        float brakeRate = accelStat * cfg.brake();
        float nextThrottle = currentThrottleValue;
        boolean staminaDepleted = in.staminaDepleted();
        // Auto-cruise latch: with cruise requested and no other input, a climb or a throttle
        // at/below the cruise throttle (re-)arms an acceleration hold for cruiseHoldTicks;
        // the hold counts down each tick and clears once expired. Any input clears it.
        if (cruiseRequested && !isAcceleratingInput && !isDeceleratingInput && !brake) {
            if (in.climbing()) {
                ramp.cruiseAccelerating = true;
                ramp.cruiseHoldTicks = cfg.cruiseHoldTicks();
            } else if (currentThrottleValue <= cfg.cruiseThrottle()) {
                ramp.cruiseAccelerating = true;
                ramp.cruiseHoldTicks = cfg.cruiseHoldTicks();
            }
            // Decay the hold one tick; expires after {@code cruiseHoldTicks}.
            if (ramp.cruiseHoldTicks > 0) ramp.cruiseHoldTicks--; else ramp.cruiseAccelerating = false;
            // Arming and the first decrement happen in the same tick, so a hold of N keeps
            // accelerating for N−1 more ticks after the last trigger.
            if (ramp.cruiseAccelerating) isAcceleratingInput = true;
        } else {
            ramp.cruiseAccelerating = false;
            ramp.cruiseHoldTicks = 0;
        }
        if (isAcceleratingInput && !staminaDepleted) {
            // Power ramp: acceleration builds up to the full step over powerRampTicks and
            // never pushes the throttle past 1.0 on its own.
            ramp.poweredTicks = Math.min(cfg.powerRampTicks(), ramp.poweredTicks + 1);
            // Example: with powerRampTicks 10, the third consecutive powered tick adds 0.3 of the
            // full step. Any tick without powered acceleration restarts the ramp.
            float powMult = (float) ramp.poweredTicks / cfg.powerRampTicks();
            // The ramp alone stops at 1.0. Above 1.0 only boost and dive gain raise the throttle,
            // and an overdriven throttle gains nothing from accelerating.
            if (nextThrottle < 1.0F) nextThrottle = Math.min(1.0F, nextThrottle + throttleIncrement * powMult);
        } else {
            ramp.poweredTicks = 0;
        }
        // Decelerating is not gated on stamina, so it always works, and the result may dip below
        // zero until the final clamp.
        if (isDeceleratingInput) nextThrottle -= throttleIncrement * in.decelScale();
        // Brake bleeds the throttle; gated on stamina like acceleration.
        if (brake && !staminaDepleted) nextThrottle -= brakeRate;
        // Boost ramps up over boostRampTicks; gated on stamina, reset when released.
        if (boost && !staminaDepleted) {
            ramp.boostTicks = Math.min(cfg.boostRampTicks(), ramp.boostTicks + 1);
            float boostMult = (float) ramp.boostTicks / cfg.boostRampTicks();
            nextThrottle += boostRate * boostMult;
        } else {
            ramp.boostTicks = 0;
        }
        // Pitch-coupled speed model: nose up (negative pitch) bleeds throttle, nose down gains
        // it, both scaled by how far the pitch is towards 90°.
        float pitch = in.pitch();
        if (pitch < -1.0F) {
            // Example: pitch −45 gives a factor of 0.5, so half of climbBleed is removed this
            // tick. Pitches within ±1° change nothing.
            float bleedFactor = Mth.clamp(-pitch / 90.0F, 0.0F, 1.0F);
            nextThrottle -= bleedFactor * in.climbBleed();
        } else if (pitch > 1.0F) {
            float gainFactor = Mth.clamp(pitch / 90.0F, 0.0F, 1.0F);
            nextThrottle += gainFactor * in.diveGain();
        }
        // Rolling costs speed unless diving.
        if (in.activelyRolling() && pitch <= 1.0F) nextThrottle -= cfg.rollBleed();
        float diveOverdriveCap = in.diveOverdriveCap();
        float forwardOverdriveCap = in.forwardOverdriveCap();
        // Overdrive ceiling: a dive past overdrivePitchStart blends the ceiling linearly up to
        // the dive cap by overdrivePitchFull; level flight while boosting at or above the
        // overdrive gate allows the forward overdrive cap; otherwise the ceiling is 1.0.
        float maxOverdriveCap = Math.max(diveOverdriveCap, forwardOverdriveCap);
        boolean isFlyingLevel = Math.abs(in.pitch()) < cfg.overdrivePitchStart();
        // This is the raw boost key, not stamina-gated. Holding boost while depleted still opens
        // the level overdrive ceiling, and it also counts as forward input that stops the glide
        // bleed.
        boolean isBoosting = boost;
        // The gate reads the throttle at the start of the tick, not the value built up above.
        boolean isHighThrottle = currentThrottleValue >= cfg.overdriveGate();
        boolean isLevelOverdriveActive = isFlyingLevel && isHighThrottle && isBoosting;
        float situationalMaxThrottle;
        if (in.pitch() > cfg.overdrivePitchStart()) {
            // The ceiling blends linearly between the two pitches. Example: start 20, full 60 and
            // pitch 40 give a factor of 0.5, so a dive cap of 2.0 yields a ceiling of 1.5.
            float overdriveFactor = Mth.clamp((in.pitch() - cfg.overdrivePitchStart()) / (cfg.overdrivePitchFull() - cfg.overdrivePitchStart()), 0.0F, 1.0F);
            situationalMaxThrottle = 1.0F + (diveOverdriveCap - 1.0F) * overdriveFactor;
        } else if (isLevelOverdriveActive) {
            situationalMaxThrottle = forwardOverdriveCap;
        } else {
            situationalMaxThrottle = 1.0F;
        }
        // Above the ceiling the throttle may not rise further, and excess bleeds back towards
        // the ceiling by overdriveBleed per tick.
        if (nextThrottle > situationalMaxThrottle && nextThrottle > currentThrottleValue) nextThrottle = Math.max(situationalMaxThrottle, currentThrottleValue);
        // Together with the line above, a throttle already over the ceiling cannot rise further
        // this tick. It then loses overdriveBleed per tick but never drops below the ceiling.
        // Example: ceiling 1.0, current 1.6, step result 1.7 and bleed 0.05 give 1.6, then 1.55.
        if (nextThrottle > situationalMaxThrottle) nextThrottle = Math.max(situationalMaxThrottle, nextThrottle - in.overdriveBleed());
        // Glide decay: with no forward or braking input the throttle bleeds towards zero.
        boolean isForwardActive = isAcceleratingInput || isBoosting;
        boolean isBrakingActive = isDeceleratingInput || brake;
        // The bleed stops at zero; a throttle at or below 0.01 is left as is.
        if (!isForwardActive && !isBrakingActive && nextThrottle > 0.01F) nextThrottle = Math.max(0.0F, nextThrottle - in.glideBleed());
        // The physical max ceiling.
        nextThrottle = Mth.clamp(nextThrottle, 0.0F, maxOverdriveCap);
        return new ThrottleResult(nextThrottle, isAcceleratingInput);
    }

    /**
     * Arm the throttle seed for the next AI throttle tick, where {@link #tickThrottleModeAI}
     * sets the throttle to the species' cruise seed ({@code PhysicsSheet.Takeoff.cruiseSeed}).
     */
    public void noteFlightGranted() { this.seedThrottleOnNextAiTick = true; }

    /**
     * Catch a fall: cancel any pending cruise seed and match the throttle to {@code speed}
     * via {@link #matchSpeed}.
     */
    public void catchFall(double speed) {
        // A catch is not a takeoff: drop the pending seed so it doesn't override the match.
        this.seedThrottleOnNextAiTick = false;
        // The seed flag is cleared first so the next AI tick does not replace the matched
        // throttle.
        matchSpeed(speed);
    }

    /** Mutable throttle-ramp state: consecutive ticks at full power (accel ramp), holding
     * boost (boost ramp), and the cruise latch. Owned by {@link ThrottleComponent}; handed to
     * {@link #throttleStep}. */
    public static final class RampState { int poweredTicks = 0; int boostTicks = 0; boolean cruiseAccelerating = false; int cruiseHoldTicks = 0; }

    /**
     * Match the throttle to a commanded {@code speed} as a fraction of the flying-speed
     * attribute, clamped to {@code [0, diveCap]}, and sync it to the server when the local
     * client controls the body. No-op when the flying speed is not positive or the throttle
     * already matches.
     */
    public void matchSpeed(double speed) {
        float top = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
        // This also keeps the division below from dividing by zero.
        if (top <= 0.0F) return;
        // Example: speed 0.3 with flying speed 0.6 gives 0.5. The upper clamp is diveCap, so a
        // fast catch may start in overdrive.
        float next = Mth.clamp((float) speed / top, 0.0F, body.diveCap());
        if (next == body.getThrottleLevel()) return;
        body.setThrottleLevel(next);
        if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
            FaunaNetwork.sendToServer(new ControlMessageThrottleSync(next, body.isAccelerating(), body.isDecelerating()));
        }
    }

    /**
     * Reset the throttle and its flags when the body leaves the 3D medium (or is flying while
     * submerged in water it cannot skim), unless a locomotion transition is active. An
     * unridden flying body whose mind holds or is solving a route is left alone. No-op on
     * 2D media.
     */
    public void tickGroundedReset() {
        if (!body.supportsThreeDMedium()) return;
        // A routed or route-solving unridden flyer keeps its throttle.
        if (!body.isVehicle()
                && body.isFlying()
                && body.faunaMind() != null
                && (body.faunaMind().route().hasRoute() || body.faunaMind().route().solving())) {
            return;
        }
        // A throttle at or below 0.01 with both flags clear counts as already reset, so this does
        // not resend every tick.
        if ((!body.inThreeDMedium() || (body.isFlying() && body.isInWater() && !body.skimsWater()))
                && (body.getThrottleLevel() > 0.01F || body.isAccelerating() || body.isDecelerating())
                && !body.getLocomotionOrchestrator().isTransitionActive()) {
            body.setThrottleLevel(0.0F);
            body.setAccelerating(false);
            body.setDecelerating(false);
            // Also clear the rider's cruise request so it doesn't carry into the next flight.
            RiderInputComponent riderInput = body.componentRegistry.get(RiderInputComponent.class);
            if (riderInput != null) riderInput.setCruiseRequested(false);
            if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
                FaunaNetwork.sendToServer(new ControlMessageThrottleSync(0f, false, false));
            }
        }
    }

    @Override
    public void serverTick() {}

    @Override
    public void save(CompoundTag tag) {}

    @Override
    public void load(CompoundTag tag) {}
}
