package net.lannefen.liberanimalium.render;

import java.util.ArrayList;
import java.util.List;

import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaHeadTrackingSystem;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;

import org.joml.Matrix3f;

/**
 * Head tracking pass: neck chain and head rotation, per head.
 */
final class HeadTrackPass implements RigPass {
    @Override public String name() { return "head_track"; }
    @Override public void solve(RigFrame frame) { applyHeadTracking(frame); }

    /**
     * Applies head tracking to every head the model carries.
     *
     * <p>Each head is its own neck chain with its own gaze; heads without their own gaze angles fall back to the
     * tracking system's solve for the partial tick.
     */
    private static void applyHeadTracking(RigFrame frame) {
        // Unchecked cast: a body that is not a FaunaBase throws here.
        FaunaBase body = (FaunaBase) frame.body;
        List<String> neck  = frame.spec.chain("neck");
        List<String> head  = frame.spec.chain("head");
        // Tracking needs both a neck chain and a head chain; if either is empty, nothing is posed.
        if (neck.isEmpty() || head.isEmpty()) return;
        // The root bone, or null when the model does not carry it.
        String spine = FaunaProceduralAnimator.first(frame, "root");
        // A root name whose bone is missing is dropped, so tracking is never handed a bone the
        // model lacks.
        if (spine != null && frame.model.getBoneOrNull(spine) == null) spine = null;

        // Read what the model actually carries: only prefixes whose head bone exists are tracked.
        List<String> heads = new ArrayList<>();
        for (String prefix : frame.spec.prefixes()) {
            if (frame.model.getBoneOrNull(prefix + head.get(0)) != null) heads.add(prefix);
        }
        FaunaHeadTrackingSystem tracking = body.getHeadTrackingSystem();
        // The gaze system learns the tracked heads before any per-head angles are read below.
        tracking.gazes().heads(heads, head.get(0));

        float bodyPitch = AttitudePass.pitchDegrees(body)
                + flightPitchDegrees(body, frame.partialTick);

        for (String prefix : heads) {
            AzBone[] neckBones = new AzBone[neck.size()];
            int segmentCount = 0;
            // Missing neck bones leave null gaps, and segmentCount is one past the last bone
            // found. For example, with four names and bones 0, 1 and 3 present, the count is 4
            // with slot 2 null. The capture loop still names every slot up to the count.
            for (int i = 0; i < neck.size(); i++) {
                AzBone bone = frame.model.getBoneOrNull(prefix + neck.get(i));
                if (bone == null) continue;
                neckBones[i] = bone;
                segmentCount = i + 1;
            }
            AzBone headBone = frame.model.getBoneOrNull(prefix + head.get(0));

            // A null result means this head has no gaze of its own, so the tracking system solves
            // it. Otherwise own[0] and own[1] are applied directly.
            float[] own = tracking.gazes().angles(prefix, frame.partialTick);
            if (own == null) {
                tracking.applyToBones(neckBones, headBone, segmentCount, frame.spec.headTrack(), bodyPitch,
                        frame.partialTick, spine, frame.model);
            } else {
                tracking.applyAngles(neckBones, headBone, segmentCount, frame.spec.headTrack(), bodyPitch, own[0], own[1],
                        spine, frame.model);
            }

            for (int i = 0; i < segmentCount; i++) FaunaProceduralAnimator.capture(frame, prefix + neck.get(i));
            FaunaProceduralAnimator.capture(frame, prefix + head.get(0));
        }
    }

    /**
     * The pitch of the flight attitude, in degrees; zero outside a 3D medium or without a flight rotation
     * component.
     */
    static float flightPitchDegrees(FaunaBase body, float partial) {
        // Only in a 3D medium does the flight attitude add to the body pitch.
        if (!body.inThreeDMedium()) return 0.0F;
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotComp == null) return 0.0F;
        Matrix3f m = new Matrix3f().set(rotComp.getRenderOrientation(partial));
        // Element 0 of the swing-twist decomposition is taken as the pitch.
        return FaunaFlightRotationComponent.decomposeSwingTwist(m)[0];
    }
}
