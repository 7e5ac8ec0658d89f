/*
 * Keeps the "body_banking" smoothed rotation in the entity's bone access cache up to date on each
 * rig frame. In a 3D medium it copies pitch and roll from the flight rotation component and
 * reports them to FlightWatch. While climbing it sets both to zero. Otherwise it reports NaN
 * targets alongside the current smoothed values, eases those values toward zero, and may hand them
 * to flush2DIntent.
 */
package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FlightWatch;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Body lean: in a 3D medium the body-banking rotation follows the flight
 * rotation's pitch and roll; while climbing it is zeroed; otherwise it eases
 * back towards level.
 */
final class BodyBankPass implements RigPass {

    @Override
    public String name() {
        return "body_bank";
    }

    @Override
    public void solve(RigFrame frame) {
        applyBodyBanking(frame);
    }

    private static void applyBodyBanking(RigFrame frame) {
        FaunaBase body = (FaunaBase) frame.body;
        String root = FaunaProceduralAnimator.first(frame, "root");
        // With no resolvable root bone, the pass returns early and the cached banking is left as
        // it was.
        if (root == null || frame.model.getBoneOrNull(root) == null) return;

        BoneAccessCache cache = body.getBoneAccessCache();
        Vec3 currentSmoothed = cache.getSmoothedRotation("body_banking");
        float currentSmoothedPitch = (float) currentSmoothed.x;
        float currentSmoothedRoll = (float) currentSmoothed.z;

        FaunaFlightRotationComponent rotationComponent =
                body.componentRegistry.get(FaunaFlightRotationComponent.class);

        if (body.inThreeDMedium()) {
            float pitch = rotationComponent != null ? rotationComponent.getCurrentPitchRadians() : 0.0f;
            // Roll is scaled by DEG_TO_RAD before it is stored, and a missing component gives
            // level values.
            float roll = rotationComponent != null ? rotationComponent.getRoll(frame.partialTick) * Mth.DEG_TO_RAD : 0.0f;
            cache.setSmoothedRotation("body_banking", new Vec3(pitch, 0.0, roll));
            FlightWatch.clientFrame(body, pitch, roll, pitch, roll,
                    rotationComponent != null && rotationComponent.isRolling(),
                    rotationComponent == null ? null : rotationComponent.getRenderOrientation(frame.partialTick));
        } else if (body.isClimbing()) {
            cache.setSmoothedRotation("body_banking", new Vec3(0.0, 0.0, 0.0));
        } else {
            // This report comes before the easing, so FlightWatch receives last frame's smoothed
            // pitch and roll.
            FlightWatch.clientFrame(body, Float.NaN, Float.NaN, currentSmoothedPitch, currentSmoothedRoll,
                    rotationComponent != null && rotationComponent.isRolling(),
                    rotationComponent == null ? null : rotationComponent.getRenderOrientation(frame.partialTick));
            // Each frame keeps 90%, so a roll of 0.5 becomes 0.45, then 0.405, approaching zero
            // without reaching it.
            float newSmoothedPitch = Mth.lerp(0.1f, currentSmoothedPitch, 0.0f);
            float newSmoothedRoll = Mth.lerp(0.1f, currentSmoothedRoll, 0.0f);
            cache.setSmoothedRotation("body_banking", new Vec3(newSmoothedPitch, 0.0, newSmoothedRoll));
            // The eased values are flushed only when a component exists and is not mid-roll.
            if (rotationComponent != null && !rotationComponent.isRolling()) {
                rotationComponent.flush2DIntent(body.getYRot(), newSmoothedPitch, newSmoothedRoll);
            }
        }
    }
}
