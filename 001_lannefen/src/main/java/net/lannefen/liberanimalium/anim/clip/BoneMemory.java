package net.lannefen.liberanimalium.anim.clip;

import java.util.Arrays;

import net.lannefen.liberanimalium.anim.core.rig.Pose;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

/**
 * What a {@link ClipPlayer} remembers about a skeleton between frames.
 *
 * <p>It keeps the last value written to each bone's rotation, position and scale, and which of
 * them were written during the frame in progress. Groups that nothing drives are eased back to
 * their rest values by {@link #settle}.
 */
public final class BoneMemory {

    /** A rotation channel group. */
    public static final int ROTATION = 0;
    /** A position channel group. */
    public static final int POSITION = 1;
    /** A scale channel group. */
    public static final int SCALE = 2;

    private final Skeleton skeleton;

    // bones x 3 transforms x xyz, rotation then position then scale.
    private final float[] saved;
    // The time at which each group's ease back to rest started.
    private final double[] easeStart;
    /**
     * True once a group has been written since its last ease began. The next untouched settle then
     * restarts that group's ease clock. Starting true means the first settle also begins an ease.
     */
    private final boolean[] held;
    // The frame a group was last driven in.
    private final long[] writtenIn;
    /**
     * Per bone: all three groups finished easing and nothing changed them. Such bones are skipped
     * in settle.
     */
    private final boolean[] atRest;

    private long frame;

    public BoneMemory(Skeleton skeleton) {
        this.skeleton = skeleton;
        int bones = skeleton.rig().size();
        // 9 floats per bone. For example, bone 2's scale y sits at 2*9 + SCALE*3 + 1 = 25.
        saved = new float[bones * 9];
        easeStart = new double[bones * 3];
        held = new boolean[bones * 3];
        writtenIn = new long[bones * 3];
        atRest = new boolean[bones];

        Arrays.fill(held, true);
        // frame starts at 0, so a default of 0 would make every group look written this frame.
        Arrays.fill(writtenIn, -1L);
        // Position keeps its default 0. Rotation and scale start at the values settle eases
        // toward, so an undriven bone starts already at rest.
        for (RigBone bone : skeleton.rig().bones()) {
            int at = bone.index() * 9;
            saved[at + ROTATION * 3] = bone.restX();
            saved[at + ROTATION * 3 + 1] = bone.restY();
            saved[at + ROTATION * 3 + 2] = bone.restZ();
            saved[at + SCALE * 3] = 1;
            saved[at + SCALE * 3 + 1] = 1;
            saved[at + SCALE * 3 + 2] = 1;
        }
    }

    /** The skeleton these values belong to. */
    public Skeleton skeleton() {
        return skeleton;
    }

    /** The frame whose moves these are. */
    public long frame() {
        return frame;
    }

    /** The value last applied to {@code channel} (0..8) of {@code bone}. */
    public float saved(int bone, int channel) {
        return saved[bone * 9 + channel];
    }

    /** Record that a layer just wrote {@code transform} ({@code ROTATION|POSITION|SCALE}) of {@code bone}. */
    public void wrote(int bone, int transform, float x, float y, float z) {
        // The same layout as saved. For example, bone 1's position starts at 1*9 + 3 = 12, and its
        // slot in held/writtenIn is 1*3 + 1 = 4.
        int at = bone * 9 + transform * 3;
        saved[at] = x;
        saved[at + 1] = y;
        saved[at + 2] = z;
        held[bone * 3 + transform] = true;
        writtenIn[bone * 3 + transform] = frame;
    }

    /** Whether anything drove {@code transform} of {@code bone} during the frame in progress. */
    public boolean writtenThisFrame(int bone, int transform) {
        return writtenIn[bone * 3 + transform] == frame;
    }
    /**
     * Ease every untouched group back to rest and close the frame.
     *
     * @param animTime the frame timer
     * @param resetTicks how long the ease takes, in ticks
     */
    public void settle(double animTime, double resetTicks) {
        Pose pose = skeleton.pose();
        for (RigBone bone : skeleton.rig().bones()) {
            int id = bone.index();
            // Bit 1 is rotation, bit 2 is position, bit 4 is scale.
            int changed = pose.changed(id);

            // Bones that are at rest and unchanged need no easing.
            if (atRest[id] && changed == 0) continue;

            // The compound &= always evaluates the right side, so all three groups settle even
            // when an earlier one is not done yet.
            boolean ok = true;
            ok &= settle(pose, id, ROTATION, (changed & 1) != 0,
                    animTime, resetTicks, bone.restX(), bone.restY(), bone.restZ());
            ok &= settle(pose, id, POSITION, (changed & 2) != 0,
                    animTime, resetTicks, 0, 0, 0);
            ok &= settle(pose, id, SCALE, (changed & 4) != 0,
                    animTime, resetTicks, 1, 1, 1);
            atRest[id] = ok;

            // Cleared so the next frame sees only that frame's changes.
            pose.changed(id, 0);
        }
        // Closes the frame. Writes already recorded now no longer count as writtenThisFrame.
        frame++;
    }

    private boolean settle(Pose pose, int bone, int transform, boolean changed,
                           double animTime, double resetTicks, float restX, float restY, float restZ) {
        // A changed group was driven this frame, so it is not at rest and is not eased.
        if (changed) return false;

        int slot = bone * 3 + transform;
        if (held[slot]) {
            held[slot] = false;
            easeStart[slot] = animTime;
        }

        // saved keeps the last driven value until the ease completes, so this interpolates from
        // that value. For example, resetTicks 10 and 4 ticks since the ease began gives done 0.4:
        // a saved 1.0 with rest 0 gives 0.6.
        double done = Math.min((animTime - easeStart[slot]) / resetTicks, 1);
        int at = bone * 9 + transform * 3;
        pose.set(bone, transform * 3, (float) (saved[at] + (restX - saved[at]) * done));
        pose.set(bone, transform * 3 + 1, (float) (saved[at + 1] + (restY - saved[at + 1]) * done));
        pose.set(bone, transform * 3 + 2, (float) (saved[at + 2] + (restZ - saved[at + 2]) * done));
        // Once done, saved holds the rest values, so later transitions start from rest.
        if (done >= 1) {
            saved[at] = pose.get(bone, transform * 3);
            saved[at + 1] = pose.get(bone, transform * 3 + 1);
            saved[at + 2] = pose.get(bone, transform * 3 + 2);
            return true;
        }
        return false;
    }
}
