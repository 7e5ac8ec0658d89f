package net.lannefen.liberanimalium.render.vfx;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Per-body collector for the wing-trail ribbon. */
public class FaunaWingTrailManager {

    /** The body whose wing tips this manager is tracking. */
    private final FaunaBase body;

    /** Trailing buffers for the left / right wing tip. */
    private final FaunaWingTrail leftWingTrail;
    private final FaunaWingTrail rightWingTrail;

    /** Max ribbon length — older points drop off as new ones come in. */
    private static final int TRAIL_LENGTH = 30;

    /** Gate thresholds — lowest throttle (or speed fraction) to show
     * the faintest trail / highest to hit the cap. */
    private static final float THROTTLE_THRESHOLD = 0.9f;
    private static final float MAX_OPACITY_THROTTLE = 1.3f;

    /** Whether the trail currently has visible alpha. */
    private boolean isTrailActive = false;
    private float currentAlpha = 0.0f;
    /** Last {@code body.tickCount} pushed by {@link #updateWingTips} —
     * guards against several pushes per tick. */
    private int lastTickRecorded = -1;

    public FaunaWingTrailManager(FaunaBase body) {
        this.body = body;
        this.leftWingTrail = new FaunaWingTrail(TRAIL_LENGTH);
        this.rightWingTrail = new FaunaWingTrail(TRAIL_LENGTH);
    }

    /** Fade ticker — smoothly cancels alpha when not flying, or when the
     * speed dropped below the trail threshold.
     *
     * <p>The trail is hidden while accelerating, boosting or
     * dive-breaking. */
    public void tick() {
        // Here flying means only not on the ground.
        boolean isFlying = !body.onGround();
        boolean validFlightState = isFlying && !body.isAccelerating() && !body.isBoosting()
                && !body.getStateContext().isDiveBreaking();
        
        float targetAlpha = 0.0f;
        if (validFlightState) {
            if (body.isVehicle()) {
                float throttle = body.getThrottleLevel();
                if (throttle >= THROTTLE_THRESHOLD) {
                    // At a throttle of 0.9 alpha is clamped up to 0.1. At 1.1 it is 0.5, and at
                    // 1.3 or above it is 1. Below 0.9 the target stays 0.
                    targetAlpha = Mth.clamp((throttle - THROTTLE_THRESHOLD) / (MAX_OPACITY_THROTTLE - THROTTLE_THRESHOLD), 0.1f, 1.0f);
                }
            } else {
                // This is the full 3D movement length. The baseSpeed > 0 check keeps the divisor
                // below from being zero.
                double speed = body.getDeltaMovement().length();
                float baseSpeed = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
                double speedThreshold = baseSpeed * THROTTLE_THRESHOLD;
                double maxSpeedThreshold = baseSpeed * MAX_OPACITY_THROTTLE;
                
                if (speed >= speedThreshold && baseSpeed > 0.0f) {
                    targetAlpha = Mth.clamp((float) ((speed - speedThreshold) / (maxSpeedThreshold - speedThreshold)), 0.1f, 1.0f);
                }
            }
        }

        // Eases 15% toward the target each tick. Falling from 1 below 0.01 takes 29 ticks (0.85^29
        // ≈ 0.009), while an active target never sits below 0.1.
        currentAlpha = Mth.lerp(0.15f, currentAlpha, targetAlpha);
        isTrailActive = currentAlpha > 0.01f;

        if (!isTrailActive) {
            // One slot is dropped per inactive tick, so a full trail of 30 is empty after 30
            // ticks.
            decay();
        }
    }

    /** Push the latest left / right wing-tip world positions into the
     * ring buffers.
     *
     * <p>Records at most once per tick, gated by {@code body.tickCount}. */
    public void updateWingTips(Vec3 leftTip, Vec3 rightTip) {
        // While inactive nothing new is recorded, and existing points only shrink away.
        if (!isTrailActive) return;

        if (body.tickCount != lastTickRecorded) {
            leftWingTrail.add(leftTip, currentAlpha);
            rightWingTrail.add(rightTip, currentAlpha);
            lastTickRecorded = body.tickCount;
        }
    }

    /** Drops the oldest segment from each ring — runs every tick the
     * trail is inactive so it tapers off instead of snapping. */
    private void decay() {
        leftWingTrail.decay();
        rightWingTrail.decay();
    }

    public FaunaWingTrail getLeftWingTrail() {
        return leftWingTrail;
    }

    public FaunaWingTrail getRightWingTrail() {
        return rightWingTrail;
    }
}
