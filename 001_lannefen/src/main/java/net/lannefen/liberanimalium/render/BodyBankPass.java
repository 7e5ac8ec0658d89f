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
 * The body-banking pass.
 *
 * <p>In a 3D medium the body's pitch and roll come from the flight
 * rotation component; they are stored as the smoothed rotation on
 * the bone access cache and reported to the flight watch.</p>
 *
 * <p>While climbing the banking is reset to zero; otherwise it is
 * eased back toward zero so the body returns to a level posture.</p>
 */
final class BodyBankPass implements RigPass {
    @Override public String name() { return "body_bank"; }

    @Override
    public void solve(RigFrame frame) {
        applyBodyBanking(frame);
    }

    private static void applyBodyBanking(RigFrame frame) {
        FaunaBase fauna = (FaunaBase) frame.body;
        String root = FaunaProceduralAnimator.first(frame, "root");
        // Without a root bone the pass does nothing, and the smoothed banking is left as it was.
        if (root == null || frame.skeleton.getBoneOrNull(root) == null) return;

        BoneAccessCache cache = fauna.getBoneAccessCache();
        Vec3 currentSmoothed = cache.getSmoothedRotation("body_banking");
        float currentSmoothedPitch = (float) currentSmoothed.x;
        float currentSmoothedRoll = (float) currentSmoothed.z;

        FaunaFlightRotationComponent rotComp2D = fauna.componentRegistry.get(FaunaFlightRotationComponent.class);

        if (fauna.inThreeDMedium()) {
            float pitch = rotComp2D != null ? rotComp2D.getCurrentPitchRadians() : 0f;
            // Pitch is already in radians, while roll comes in degrees and is converted.
            float roll = rotComp2D != null
                    ? rotComp2D.getRoll(frame.partialTick) * Mth.DEG_TO_RAD
                    : 0f;
            cache.setSmoothedRotation("body_banking", new Vec3(pitch, 0, roll));
            // In a 3D medium the target and the smoothed values are the same pitch and roll.
            FlightWatch.clientFrame(fauna, pitch, roll, pitch, roll,
                    rotComp2D != null && rotComp2D.isRolling(),
                    rotComp2D == null ? null : rotComp2D.getRenderOrientation(frame.partialTick));
        } else if (fauna.isClimbing()) {
            cache.setSmoothedRotation("body_banking", new Vec3(0, 0, 0));
        } else {
            // Outside a 3D medium the targets are reported as NaN, alongside the smoothed values
            // from before this frame's easing.
            FlightWatch.clientFrame(fauna, Float.NaN, Float.NaN,
                    currentSmoothedPitch, currentSmoothedRoll,
                    rotComp2D != null && rotComp2D.isRolling(),
                    rotComp2D == null ? null : rotComp2D.getRenderOrientation(frame.partialTick));
            // Each frame removes a tenth of the remaining banking. For 0.5 rad this gives 0.45,
            // then 0.405.
            float lerpFactor = 0.1f;
            float newSmoothedPitch = Mth.lerp(lerpFactor, currentSmoothedPitch, 0f);
            float newSmoothedRoll = Mth.lerp(lerpFactor, currentSmoothedRoll, 0f);
            cache.setSmoothedRotation("body_banking", new Vec3(newSmoothedPitch, 0, newSmoothedRoll));
            // While rolling, the eased values are not flushed back into the component's 2D intent.
            if (rotComp2D != null && !rotComp2D.isRolling()) {
                rotComp2D.flush2DIntent(fauna.getYRot(), newSmoothedPitch, newSmoothedRoll);
            }
        }
    }
}
