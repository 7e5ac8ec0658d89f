package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.math.LookFrame;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

/**
 * Distributes the gaze over the neck chain and the head.
 *
 * <p>Reads the gaze parameters from {@code body} and rotates {@code yaw} /
 * {@code pitch} into each neck / head bone. The neck distribution is
 * {@link AxialSpec.Look#weight}; the yaw is negated. Each bone is stepped in
 * its parent's frame ({@link LookFrame}), not on its own raw Euler.
 */
public final class LookStage {

    private LookStage() {}

    /** The gaze parameters {@link LookStage} reads. */
    public interface Body {
        /** Hands over the prefixes whose head bone exists, and the head's name. */
        void heads(List<String> prefixes, String headName);

        /** {@code {yaw, pitch}} for one head, or null to use the shared yaw and pitch. */
        float[] angles(String prefix, float partialTick);

        float yaw(float partialTick);

        float pitch(float partialTick);

        /** How strongly the gaze pitch is pulled back toward the body's pitch. */
        float groundGaze();

        void segments(int neckSegments);

        /** The body's drawn pitch: the frame the gaze's extra pitch is measured against. */
        float pitchDegrees(float partialTick);
    }

    /** Top-level entry: the head name is the first entry of {@code head}. */
    public static void solve(
            Body body, Skeleton skeleton, RigWrite write,
            List<String> neckSegments, List<String> head, List<String> headChainPrefixes,
            String bodyBone, AxialSpec.Look spec, float partialTick) {
        if (neckSegments.isEmpty() || head.isEmpty()) return;
        // The body bone is the anchor only when the skeleton has it. Otherwise it is null, and
        // each chain falls back to its first neck bone's parent.
        String anchor = bodyBone != null && skeleton.getBoneOrNull(bodyBone) != null ? bodyBone : null;
        List<String> probe = new java.util.ArrayList<>();
        for (String prefix : headChainPrefixes) {
            // Only prefixes whose head bone exists are handed to body.heads and solved. Any other
            // prefix is dropped without notice.
            if (skeleton.getBoneOrNull(prefix + head.get(0)) != null) probe.add(prefix);
        }
        body.heads(probe, head.get(0));
        // Read once and shared by every head chain in this call.
        float bodyPitch = body.pitchDegrees(partialTick);
        for (String prefix : probe) {
            Bone[] neck = new Bone[neckSegments.size()];
            int resolved = 0;
            for (int i = 0; i < neckSegments.size(); i++) {
                Bone bone = skeleton.getBoneOrNull(prefix + neckSegments.get(i));
                // A missing segment leaves a null slot. Resolved is one past the last segment
                // found, so earlier gaps stay inside it and are skipped later.
                if (bone != null) { neck[i] = bone; resolved = i + 1; }
            }
            Bone headBone = skeleton.getBoneOrNull(prefix + head.get(0));
            // A null result means this head follows the shared yaw and pitch.
            float[] angles = body.angles(prefix, partialTick);
            if (headBone != null) {
                float yaw = angles == null ? body.yaw(partialTick) : angles[0];
                float pitch = angles == null ? body.pitch(partialTick) : angles[1];
                body.segments(resolved);
                turn(
                        neck, headBone, resolved, spec,
                        bodyPitch, yaw, pitch, body.groundGaze(), anchor, skeleton);
            }
            // Pin each neck and head bone's current rotation in the write
            for (int i = 0; i < resolved; i++) capture(write, prefix + neckSegments.get(i));
            // The head is captured even when it was not turned. Capture skips any name the write
            // lacks.
            capture(write, prefix + head.get(0));
        }
    }

    private static void turn(
            Bone[] neck, Bone head, int resolved, AxialSpec.Look spec,
            float bodyPitch, float yawDeg, float pitchDeg,
            float ground, String anchor, Skeleton skeleton) {
        // Degrees to radians, with the sign flipped: a yawDeg of 90 gives about -1.5708.
        float yaw = -yawDeg * 0.017453292F;
        // Where the gaze points, measured against the body's own pitch
        float offset = 1.0f - 0.8F * ground;
        // Only the gaze's difference from the body pitch is scaled. With bodyPitch 10, pitchDeg 30
        // and ground 1, offset is 0.2 and levelled is 14, so the pitch below is -4 degrees in
        // radians. With ground 0 the full difference of 20 stays.
        float levelled = bodyPitch + (pitchDeg - bodyPitch) * offset;
        float pitch = -(levelled - bodyPitch) * 0.017453292F;
        int neckSlots = spec.neckSlots();
        float spread = 0.0f;
        for (int i = 0; i < resolved && i < neckSlots; i++) {
            if (neck[i] != null) spread += spec.weight(i);
        }
        // The weight at the slot after the last counted neck slot is the head's share, and it
        // counts toward spread.
        spread += spec.weight(Math.min(resolved, neckSlots));
        // Keeps all-zero weights from dividing by zero. The shares then equal the raw weights.
        if (spread == 0.0f) spread = 1.0f;
        // The first resolved neck bone, or the head when there is none
        Bone firstNeck = head;
        for (int i = 0; i < resolved && i < neckSlots; i++) {
            if (neck[i] != null) { firstNeck = neck[i]; break; }
        }
        // When there is no anchor and the first bone has no parent, neckRoot is null and each
        // frame takes the whole ancestor chain.
        String neckRoot = anchor != null
                ? anchor
                : (firstNeck.getParent() == null ? null : firstNeck.getParent().getName());
        float emitted = 0.0f;
        // Neck bones are turned top-down before the head, because between reads the parents'
        // current rotations, including ones just set in this loop.
        for (int i = 0; i < resolved && i < neckSlots; i++) {
            if (neck[i] == null) continue;
            // With neck weights 1 and 1 and a head weight of 2, spread is 4. Each neck bone gets
            // 0.25, so emitted ends at 0.5.
            float share = spec.weight(i) / spread;
            turn(neck[i], neckRoot, skeleton, LookFrame.share(yaw, pitch, emitted, emitted + share));
            emitted += share;
        }
        double remainder = 1.0 - emitted;
        // The head's slice starts where the neck stopped. With a remainder of 0.5 and headReach
        // 0.8, it spans 0.5 to 0.9.
        turn(head, neckRoot, skeleton, LookFrame.share(yaw, pitch, emitted, emitted + remainder * spec.headReach()));
    }

    /**
     * Step one part of the travel through {@code bone}'s own frame: the frame is
     * every joint between {@code anchor} and the bone's parent, chained.
     */
    private static void turn(Bone bone, String anchor, Skeleton skeleton, double[] part) {
        // The frame leaves out the bone's own rotation, so the part is stepped relative to its
        // parent.
        double[] frame = between(bone, anchor, skeleton);
        float[] e = LookFrame.turn(
                frame,
                bone.getRotX(),
                bone.getRotY(),
                bone.getRotZ(),
                part);
        bone.setRotX(e[0]);
        bone.setRotY(e[1]);
        bone.setRotZ(e[2]);
    }

    /** The rotations of the bones below {@code anchor} down to {@code bone}'s parent, chained top-down. */
    private static double[] between(Bone bone, String anchor, Skeleton skeleton) {
        List<Bone> chain = BoneFk.ancestorsTopDown(bone, skeleton);
        int first = 0;
        // When anchor is null or absent from the chain, first stays 0 and the frame starts at the
        // chain's top.
        if (anchor != null) {
            // The search runs upward from the entry above the last, so the nearest match wins and
            // the last entry never matches.
            for (int i = chain.size() - 2; i >= 0; i--) {
                if (chain.get(i).getName().equals(anchor)) {
                    // The anchor's own rotation is left out; only the joints below it are chained.
                    first = i + 1;
                    break;
                }
            }
        }
        double[] frame = LookFrame.IDENTITY;
        // The last entry of the chain is never multiplied in.
        for (int i = first; i < chain.size() - 1; i++) {
            Bone joint = chain.get(i);
            frame = LookFrame.mul(frame, LookFrame.of(joint.getRotX(), joint.getRotY(), joint.getRotZ()));
        }
        return frame;
    }

    private static void capture(RigWrite write, String bone) {
        // Bones the write does not hold are skipped.
        if (!write.has(bone)) return;
        write.set(bone, BoneAxis.ROT_X, write.read(bone, BoneAxis.ROT_X));
        write.set(bone, BoneAxis.ROT_Y, write.read(bone, BoneAxis.ROT_Y));
        write.set(bone, BoneAxis.ROT_Z, write.read(bone, BoneAxis.ROT_Z));
    }
}
