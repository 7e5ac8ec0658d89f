/*
 * Turns the body's yaw, pitch and roll from rider input in 2D mode on each call of rider(), which
 * takes one of three paths. With wings folded the body goes ballistic, keeping its spin. Under
 * normal control yaw chases the rider's camera yaw, with a deadzone delay when there is no input,
 * and roll banks into the turn. In free-look, pitch and roll ease back to level. The spin rates,
 * the smoothed bank and the sync counter are kept in fields between calls.
 */
package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.network.ControlMessageRoll;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ориентация в 2D-режиме: рыскание, тангаж и крен тела по вводу всадника.
 */
final class Attitude2D
{
    private final FaunaBase body;
    /**
     * Turn rates per call, captured when a ballistic phase starts and then scaled by spinDrag on
     * each call that carries spin.
     */
    private float spinYaw2D, spinPitch2D;
    /**
     * Ensures the spin is captured only once per ballistic phase; rider() clears it once the body
     * is no longer stalled.
     */
    private boolean ballistic2DActive;
    /**
     * Bank angle eased toward its target across calls, so roll changes smoothly.
     */
    private float bank2D;
    private int roll2DSync;
    /**
     * Below this horizontal speed the motion is nearly vertical, so its heading is too unstable to
     * steer yaw toward.
     */
    private static final double VANE_MIN_HORIZONTAL = 0.05;
    Attitude2D(FaunaBase body) { this.body = body; }
    void rider(LivingEntity rider, float forwardInput, float strafeInput, boolean folded, boolean stalled, float pitchTarget, float extraRoll)
    {
        FaunaFlightRotationComponent dfrc = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        // While the rotation component runs its own roll, this call changes no yaw, pitch or roll.
        if (dfrc != null && dfrc.isRolling()) { return; }
        if (folded) {
            ballistic(true);
            stepRoll(dfrc, 0F, extraRoll);
            return;
        }
        if (!stalled) ballistic2DActive = false;
        if (!body.isFreeLooking()) {
            float cameraYaw = rider.getYRot(), currentYaw = body.getYRot();
            boolean isCruising = body.getThrottleLevel() > 0.01F;
            boolean hasAnyInput = Math.abs(forwardInput) > 0.01F || Math.abs(strafeInput) > 0.01F || isCruising;
            // Forward input and any other input turn alike, by at most maxTurnSpeed per call; e.g.
            // camera 350, body 10 gives wrapDegrees(340) = -20, clamped by a speed of 5 to -5, so
            // yaw becomes 5.
            if (forwardInput > 0) {
                float maxTurnSpeed = FlightEngine.maxTurnSpeed(body, body.getDeltaMovement().length());
                float yawDiff = Mth.wrapDegrees(cameraYaw - currentYaw);
                float yawChange = Mth.clamp(yawDiff, -maxTurnSpeed, maxTurnSpeed);
                body.setYRot(currentYaw + yawChange);
                body.inDeadzone = true; body.deadzoneDelayTimer = 0;
            }
            else if (hasAnyInput) {
                float maxTurnSpeed = FlightEngine.maxTurnSpeed(body, body.getDeltaMovement().length());
                float yawDiff = Mth.wrapDegrees(cameraYaw - currentYaw);
                float yawChange = Mth.clamp(yawDiff, -maxTurnSpeed, maxTurnSpeed);
                body.setYRot(currentYaw + yawChange);
                body.inDeadzone = true; body.deadzoneDelayTimer = 0;
            } else {
                // With no input, the body follows the camera only after a delay: crossing
                // deadzoneAngle starts the timer, the timer counts down while the camera stays
                // outside, and coming back inside resets it.
                float yawDifference = Mth.wrapDegrees(cameraYaw - currentYaw);
                float absDifference = Math.abs(yawDifference);
                boolean isAirborne = !body.onGround();
                var r2 = PhysicsSheet.of(body).rider2d();
                float deadzoneAngle = isAirborne ? r2.deadzoneAir() : r2.deadzoneGround();
                int deadzoneDelay = isAirborne ? r2.deadzoneDelayAir() : r2.deadzoneDelayGround();
                if (absDifference > deadzoneAngle) {
                    if (body.inDeadzone) {
                        body.deadzoneDelayTimer = deadzoneDelay;
                        body.inDeadzone = false;
                    } else if (body.deadzoneDelayTimer > 0) { body.deadzoneDelayTimer--; }
                } else {
                    if (!body.inDeadzone) { body.inDeadzone = true; body.deadzoneDelayTimer = 0; }
                }

                // With a delay of 3, the first call outside sets the timer to 3 and the next three
                // calls count it down to 0, so turning starts on the fourth call.
                if (!body.inDeadzone && body.deadzoneDelayTimer == 0) {
                    float maxTurnSpeed = FlightEngine.maxTurnSpeed(body, body.getDeltaMovement().length());
                    float yawChange = Mth.clamp(yawDifference, -maxTurnSpeed, maxTurnSpeed);
                    body.setYRot(currentYaw + yawChange);
                }
            }
            // Pitch is eased toward the target in flight but set directly on the ground.
            if (body.isFlying()) { FlightEngine.chasePitch(body, pitchTarget); } else { body.setXRot(pitchTarget); }
            // A stall runs after input steering without carried spin, so the velocity vane has the
            // last word on yaw and pitch.
            if (stalled) ballistic(false);
            // Bank follows the yaw error that is left after this call's turn.
            stepRoll(dfrc, Mth.wrapDegrees(cameraYaw - body.getYRot()), extraRoll);
        } else {
            var look = PhysicsSheet.of(body).attitude();
            float currentPitch = body.getXRot();
            if (Math.abs(currentPitch) < look.freeLookSnap()) { body.setXRot(0.0F); } else {body.setXRot(Mth.rotLerp(look.freeLookLevel(), currentPitch, 0.0F));}
            RollComponent rolls = body.componentRegistry.get(RollComponent.class);
            // During a spin or dodge, stepRoll still runs with no bank input so the dodge roll
            // keeps moving.
            if (dfrc != null && rolls != null && (rolls.spinning() || rolls.dodging())) { stepRoll(dfrc, 0F, 0F);}
            else if (dfrc != null) {
                float currentRoll = dfrc.getRoll();
                dfrc.stepRoll(Math.abs(currentRoll) < look.freeLookSnap() ? 0.0F : Mth.lerp(look.freeLookLevel(), currentRoll, 0.0F));
                bank2D = 0;
                sendRoll(dfrc);
            }
        }
        body.setYRot(body.getYRot());
        body.setXRot(body.getXRot());
        body.yBodyRot = body.getYRot();
        body.yHeadRot = body.yBodyRot;
    }

    private void ballistic(boolean carrySpin)
    {
        var flight = PhysicsSheet.of(body).flight();
        if (!ballistic2DActive) {
            // Yaw rate is wrapped so that crossing ±180 does not read as a near-full turn.
            spinYaw2D   = Mth.wrapDegrees(body.getYRot() - body.yRotO);
            spinPitch2D = body.getXRot() - body.xRotO;
            ballistic2DActive = true;
        }
        float yaw = body.getYRot(), pitch = body.getXRot();
        if (carrySpin) {
            yaw   += spinYaw2D;
            pitch += spinPitch2D;
            spinYaw2D   *= flight.spinDrag();
            spinPitch2D *= flight.spinDrag();
        }
        // Вектор скорости
        Vec3 v = body.getDeltaMovement();
        double speed = v.length();
        if (speed > 1.0e-3) {
            // Vane weight grows with speed up to vaneSpeed and is capped at 1; e.g. vane 0.2,
            // vaneSpeed 0.5 and speed 0.25 give 0.1.
            float k = (float) Math.min(1.0, flight.vane() * Math.min(1.0, speed / flight.vaneSpeed()));
            double horizontal = Math.sqrt(v.x * v.x + v.z * v.z);

            // Negated climb angle, so falling pitches the nose down; v.y -1 over a horizontal
            // speed of 1 gives 45.
            float fallPitch = (float) -Math.toDegrees(Math.atan2(v.y, horizontal));
            pitch += (fallPitch - pitch) * k;

            if (horizontal > VANE_MIN_HORIZONTAL) {
                // Heading of the velocity in the game's yaw convention, atan2(-x, z).
                float fallYaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
                yaw += Mth.wrapDegrees(fallYaw - yaw) * k;
            }
        }
        body.setYRot(yaw);
        body.setXRot(Mth.clamp(pitch, -90F, 90F));
        body.yBodyRot = yaw;
        body.yHeadRot = yaw;
    }

    private void stepRoll(FaunaFlightRotationComponent dfrc, float yawError, float extraRoll)
    {
        if (dfrc == null) return;
        var r2 = PhysicsSheet.of(body).rider2d();
        // The yaw error is scaled by bankSaturation, clamped to ±1, scaled by bankMax and negated;
        // error 10, saturation 20 and max 30 give -15, which bank2D approaches by the bankEase
        // fraction.
        float target = -Mth.clamp(yawError / r2.bankSaturation(), -1F, 1F) * r2.bankMax();
        bank2D += (target - bank2D) * r2.bankEase();
        RollComponent rolls = body.componentRegistry.get(RollComponent.class);
        float dodge = 0F;
        if (rolls != null && rolls.spinning()) { rolls.spinStep(0.05F, dfrc.dodgeRollGain()); dodge = rolls.spinDegrees(); }
        else if (rolls != null && rolls.dodging()) {
            dodge = rolls.dodgeSide()
                    * PhysicsSheet.of(body).flight().strafeLean()
                    * rolls.dodgeSpeedShare();
        }
        dfrc.stepRoll(bank2D + extraRoll + dodge);
        sendRoll(dfrc);
    }

    private void sendRoll(FaunaFlightRotationComponent dfrc)
    {
        // Only the locally controlling client reports its roll.
        if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
            // Крен отправляется на сервер раз в три вызова
            if (++roll2DSync < 3) return;
            roll2DSync = 0;
            FaunaNetwork.sendToServer(new ControlMessageRoll(false, dfrc.getRoll()));
        }
    }
}
