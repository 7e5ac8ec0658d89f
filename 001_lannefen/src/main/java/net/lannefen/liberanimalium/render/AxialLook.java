package net.lannefen.liberanimalium.render;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaHeadTrackingSystem;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;

import org.joml.Matrix3f;

/**
 * The head-tracking pass: each head copy's gaze, distributed over its neck and head bones with the spec's {@code look} settings,
 * corrected for the body's attitude and flight pitch.
 */
final class AxialLook implements RigPass {

    @Override
    public String name() {
        return "look";
    }

    @Override
    public void solve(RigFrame frame) {
        applyHeadTracking(frame);
    }

    private static void applyHeadTracking(RigFrame frame) {
        // The cast throws if the frame's body is not a FaunaBase.
        FaunaBase body = (FaunaBase) frame.body;
        List<String> neck = frame.spec.chain("neck");
        List<String> head = frame.spec.chain("head");
        // Head tracking needs both a neck chain and a head chain, so neither alone is posed.
        if (neck.isEmpty() || head.isEmpty()) {
            return;
        }
        String root = FaunaProceduralAnimator.first(frame, "root");
        // This stays null unless the spec names a root bone and that bone exists in the skeleton.
        String bodyBone = root != null && frame.skeleton.getBoneOrNull(root) != null ? root : null;
        // Every prefix whose head bone exists in the skeleton gets its own gaze.
        List<String> heads = new ArrayList<>();
        for (String prefix : frame.spec.prefixes()) {
            if (frame.skeleton.getBoneOrNull(prefix + head.get(0)) != null) {
                heads.add(prefix);
            }
        }
        FaunaHeadTrackingSystem tracking = body.getHeadTrackingSystem();
        // The gaze set is told which head copies exist before any per-copy angles are read below.
        tracking.gazes().heads(heads, head.get(0));
        // The body's pitch is the same for every head copy.
        float bodyPitch = AttitudePass.pitchDegrees(body) + flightPitchDegrees(body, frame.partialTick);
        for (String prefix : heads) {
            // Missing neck bones leave null slots. segmentCount is one past the last bone found,
            // so with three names where only the first and third exist, the count is 3 and slot 1
            // is null.
            Bone[] neckBones = new Bone[neck.size()];
            int segmentCount = 0;
            for (int i = 0; i < neck.size(); i++) {
                Bone bone = frame.skeleton.getBoneOrNull(prefix + neck.get(i));
                if (bone != null) {
                    neckBones[i] = bone;
                    segmentCount = i + 1;
                }
            }
            // Never null here, since heads only holds prefixes whose head bone exists.
            Bone headBone = frame.skeleton.getBoneOrNull(prefix + head.get(0));
            float[] own = tracking.gazes().angles(prefix, frame.partialTick);
            if (own == null) {
                // No per-copy gaze angles: fall back to the tracking system's own aim.
                tracking.applyToBones(neckBones, headBone, segmentCount, frame.spec.axial().look(),
                        bodyPitch, frame.partialTick, bodyBone, frame.skeleton);
            } else {
                tracking.applyAngles(neckBones, headBone, segmentCount, frame.spec.axial().look(),
                        bodyPitch, own[0], own[1], bodyBone, frame.skeleton);
            }
            // Only bones up to segmentCount are marked; trailing neck names with no bone are
            // skipped.
            for (int i = 0; i < segmentCount; i++) {
                FaunaProceduralAnimator.capture(frame, prefix + neck.get(i));
            }
            FaunaProceduralAnimator.capture(frame, prefix + head.get(0));
        }
    }

    /**
     * The body's current flight pitch in degrees, taken from the swing-twist decomposition of the flight component's render
     * orientation. Zero outside a 3-D medium ({@link net.lannefen.liberanimalium.chassis.FaunaBase#inThreeDMedium}) or
     * when the body has no flight rotation component.
     */
    static float flightPitchDegrees(FaunaBase body, float partial) {
        if (!body.inThreeDMedium()) {
            return 0.0f;
        }
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotComp == null) {
            return 0.0f;
        }
        Matrix3f m = new Matrix3f().set(rotComp.getRenderOrientation(partial));
        // Element 0 of the decomposition is taken as the pitch, in degrees.
        return FaunaFlightRotationComponent.decomposeSwingTwist(m)[0];
    }
}
