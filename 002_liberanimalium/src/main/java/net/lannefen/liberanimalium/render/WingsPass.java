package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.state.FlightAnimationState;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.config.RideSettings;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The wing roll compensation - tilts a wing against the body's roll. */
final class WingsPass implements RigPass {
    @Override
    public String name() {
        return "wings";
    }

    @Override
    public void solve(RigFrame frame) {
        applyWings(frame);
    }

    /** The current smoothed blend of the spec's dive layer, or 0 when the spec has none. */
    private static float diveShare(RigFrame frame, BoneAccessCache cache) {
        String layer = frame.spec.wings().diveLayer();
        // The x component of the dive layer's smoothed rotation is used as its blend weight, where
        // 0 means no dive.
        return layer == null ? 0.0f : (float) cache.getSmoothedRotation(layer).x;
    }

    private static final float DODGE_FADE = 0.25f;
    private static final float DAMPENING_2D_FACTOR = 0.6f;
    private static final float DAMPENING_2D_DEAD_ZONE = 0.01f;
    private static final float DAMPENING_2D_BLEND_IN = 0.1f;
    private static final float DAMPENING_2D_BLEND_OUT = 0.08f;

    /** The wing-roll compensation entry point called from solve(). */
    private static void applyWings(RigFrame frame) {
        FaunaBase body = (FaunaBase) frame.body;
        // With no animation state, nothing is written and none of the smoothed blends advance this
        // frame.
        FlightAnimationState animState = FaunaProceduralAnimator.currentAnimState();
        if (animState == null) {
            return;
        }
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);

        // A rolling body gets the full compensation; otherwise the reduced 2D dampening.
        if (rotComp != null && rotComp.isRolling()) {
            // Only one path runs per frame. The other path's blend key is not updated, so it
            // resumes from its stored value later.
            applyWingRollCompensation(frame, animState);
        } else {
            apply2DWingRollDampening(frame, animState);
        }
    }

    /**
     * Applies procedural wing roll compensation by rotating one wing bone proportionally to the body's roll angle.
     */
    private static void applyWingRollCompensation(RigFrame frame, FlightAnimationState animState) {
        FaunaBase body = (FaunaBase) frame.body;

        boolean is3DFlight = false;
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotComp != null && rotComp.isRolling()) {
            is3DFlight = true;
        }

        boolean canBarrelRoll = RideSettings.isBarrelRollEnabled();

        // Gliding excludes accelerating, boosting and dive breaking.
        boolean isGliding = body.isFlying()
                && !body.isAccelerating()
                && !body.isBoosting()
                && !body.getStateContext().isDiveBreaking();

        boolean conditionsValid = isGliding && (!body.isActivelyRolling() || is3DFlight || !canBarrelRoll);

        BoneAccessCache cache = body.getBoneAccessCache();
        float currentBlend = (float) cache.getSmoothedRotation("wing_roll_blend").x;
        // A drop out of valid conditions while still blended starts a 20-call fade, counted per
        // solve call rather than per game tick.
        if (!conditionsValid && currentBlend > 0.001f && body.getWingRollDeblendTicks() <= 0) {
            body.setWingRollDeblendTicks(20);
        }
        float blendFactor;
        if (conditionsValid) {
            body.setWingRollDeblendTicks(0);
            // Each call closes 10% of the gap to 1, for example 0 → 0.1 → 0.19.
            blendFactor = net.minecraft.util.Mth.lerp(0.1f, currentBlend, 1.0f);
        } else if (body.getWingRollDeblendTicks() > 0) {
            int remaining = body.getWingRollDeblendTicks();
            // Dividing by the calls remaining gives a linear fade to zero. For example, 0.8 with
            // 20 left drops by 0.04 per call.
            float decayStep = currentBlend / Math.max(remaining, 1);
            blendFactor = Math.max(0.0f, currentBlend - decayStep);
            body.setWingRollDeblendTicks(remaining - 1);
        } else {
            blendFactor = 0.0f;
        }
        cache.setSmoothedRotation("wing_roll_blend", new net.minecraft.world.phys.Vec3(blendFactor, 0.0, 0.0));
        // When the blend is this small, the proximity and dodge smoothing below are not advanced
        // either.
        if (blendFactor <= 0.001f) {
            return;
        }

        // Convert roll degrees to radians.
        float effectiveRollPitch = Mth.wrapDegrees(rotComp.getRoll()) * Mth.DEG_TO_RAD;

        // Ensure we have a non-zero roll to compensate
        if (Math.abs(effectiveRollPitch) < 0.001f) {
            return;
        }

        // 50% compensation.
        float rawCompensationFactor = 0.5f;

        // Fade out compensation as the dive layer blends in.
        float diveBlend = diveShare(frame, cache);
        // A dive blend of 0.5 or more removes the compensation entirely, and 0.25 halves it.
        float diveFade = 1.0f - Mth.clamp(diveBlend * 2.0f, 0.0f, 1.0f);

        // Upside down or diving, the compensation is eased towards zero.
        float targetProximityScale;
        if (animState.isUpsideDown() || animState.isDiving()) {
            targetProximityScale = 0.0f;
        } else {
            targetProximityScale = diveFade;
        }

        // Smooth the proximity scale inside the cache
        float currentSmoothedScale = cache.getSmoothedProximityScale();
        float smoothingSpeed = 0.05f;
        // The proximity scale moves 5% of the way to its target per call.
        float finalProximityScale = Mth.lerp(smoothingSpeed, currentSmoothedScale, targetProximityScale);
        cache.setSmoothedProximityScale(finalProximityScale);

        float compensationFactor = rawCompensationFactor * finalProximityScale;
        // Anti-roll rotation around bone Z
        float antiRoll = effectiveRollPitch * compensationFactor
                * blendFactor
                * invertedFade(effectiveRollPitch)
                * dodgeFade(body, cache);
        float finalAntiRoll = antiRoll;

        // Positive roll rotates the right wing, negative roll the left one.
        String wing =
                FaunaProceduralAnimator.first(frame, effectiveRollPitch > 0 ? "right_wing" : "left_wing");
        // This adds onto any rotation earlier passes wrote, and the rotation has the same sign as
        // the roll. The 2D path negates it and picks the opposite wing.
        if (wing != null) frame.write.add(wing, BoneAxis.ROT_Z, finalAntiRoll);
    }

    /** 1 up to 90° of roll, easing to 0 by 140°. */
    static float invertedFade(float rollRadians) {
        // This is a smoothstep over 90°–140°. At 115°, t = 0.5 and the result is 0.5.
        float degrees = Math.abs(rollRadians) * (180.0f / (float) Math.PI);
        float t = Mth.clamp((degrees - 90.0f) / 50.0f, 0.0f, 1.0f);
        return 1.0f - t * t * (3.0f - 2.0f * t);
    }

    /**
     * Fades the compensation out while {@code RollComponent.rollingOver} holds, rather
     * than snapping, and back in once it ends.
     */
    private static float dodgeFade(FaunaBase body, BoneAccessCache cache) {
        RollComponent rolls = body.componentRegistry.get(RollComponent.class);
        float gone = (float) cache.getSmoothedRotation("wing_roll_dodge").x;
        // The fade moves 25% of the way per call, for example 0 → 0.25 → 0.4375 while rolling
        // over.
        gone = Mth.lerp(DODGE_FADE, gone, rolls != null && rolls.rollingOver() ? 1.0f : 0.0f);
        cache.setSmoothedRotation("wing_roll_dodge", new Vec3(gone, 0.0, 0.0));
        return 1.0f - gone;
    }

    /**
     * Applies a reduced roll compensation in 2D flight mode to smooth out wing twisting.
     */
    private static void apply2DWingRollDampening(RigFrame frame, FlightAnimationState animState) {
        FaunaBase body = (FaunaBase) frame.body;
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotComp == null) return;

        boolean isGliding = body.isFlying()
                && !body.isAccelerating()
                && !body.isBoosting()
                && !body.getStateContext().isDiveBreaking();

        // Unlike the rolling path, upside-down or diving flight cancels this dampening outright
        // instead of easing a proximity scale.
        boolean conditionsValid = isGliding && !animState.isUpsideDown() && !animState.isDiving();

        BoneAccessCache cache = body.getBoneAccessCache();
        float currentBlend = (float)
                cache.getSmoothedRotation("wing_roll_2d_blend").x;

        float blendFactor;
        if (conditionsValid) {
            // The blend rises 10% of the gap per call and falls 8% per call, so it fades out a
            // little slower than it fades in.
            blendFactor = net.minecraft.util.Mth.lerp(DAMPENING_2D_BLEND_IN, currentBlend, 1.0f);
        } else {
            blendFactor = net.minecraft.util.Mth.lerp(DAMPENING_2D_BLEND_OUT, currentBlend, 0.0f);
        }
        cache.setSmoothedRotation("wing_roll_2d_blend", new net.minecraft.world.phys.Vec3(blendFactor, 0.0, 0.0));
        if (blendFactor < 0.001f) {
            return;
        }

        // Convert to radians.
        float rollRad = Mth.wrapDegrees(rotComp.getRoll()) * Mth.DEG_TO_RAD;

        // Skip rolls inside a tiny dead zone (in radians).
        if (Math.abs(rollRad) < DAMPENING_2D_DEAD_ZONE) {
            return;
        }

        float diveBlend = diveShare(frame, cache);
        float diveFade = 1.0f - Mth.clamp(diveBlend * 2.0f, 0.0f, 1.0f);
        // For example, a 30° roll (0.524 rad) at full blend with no dive and no dodge gives −0.314
        // rad on the left wing.
        float antiRoll = -rollRad * DAMPENING_2D_FACTOR
                * blendFactor
                * diveFade
                * invertedFade(rollRad)
                * dodgeFade(body, cache);

        // Positive roll rotates the left wing, negative roll the right one.
        String wing = FaunaProceduralAnimator.first(frame, rollRad > 0 ? "left_wing" : "right_wing");
        if (wing != null) frame.write.add(wing, BoneAxis.ROT_Z, antiRoll);
    }
}
