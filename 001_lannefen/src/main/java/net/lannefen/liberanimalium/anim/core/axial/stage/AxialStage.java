/*
 * Runs one frame of the axial solve in a fixed order. restore and remember share the memo arrays
 * in AxialBody, so restore must run before any rotation is written and remember after all of them.
 * crab writes yaw directly onto bones and registers each change through capture.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import org.joml.Matrix4f;

/**
 * The per-frame axial solve: restores the retained rotations, drives and crabs the body, solves every branch,
 * then retains the result in the {@link AxialBody}.
 */
public final class AxialStage {

    private AxialStage() {}

    public static void solve(final AxialHost host, final AxialBody st, final Skeleton skeleton,
                             final RigWrite write, final AxialSpec axial, final float partialTick,
                             final Matrix4f modelToWorld, final Vec3 drawn, final String root,
                             final boolean chains, final ChainForce force, final boolean due, final int stale) {
        restore(st);
        // Drive and crab are timed together as the DRIVE stage.
        final long driveClock = host.clockStart();
        AxialDrive.apply(host, axial, st, write, partialTick, chains);
        crab(host, st, write, partialTick);
        host.clockEnd(AxialHost.Clock.DRIVE, driveClock);
        if (chains) {
            // The inverse matrix and render scale are computed once and shared by every branch;
            // with chains off neither is touched.
            st.toModel.set(modelToWorld).invert();
            final double scale = AxialGeometry.renderScale(modelToWorld);
            for (final AxialBranch b : st.branches) {
                AxialStep.solve(host, skeleton, write, axial, partialTick, modelToWorld, drawn, root,
                                b, force, due, stale, scale, st.toModel);
            }
        }
        remember(st);
    }

    /** Adds the host's crab yaw to each crab bone, weighted by its share of base, bow and tail. */
    private static void crab(final AxialHost host, final AxialBody st, final RigWrite write, final float partialTick) {
        if (st.crabBones.length == 0 || !host.creature()) {
            return;
        }
        final double crab = host.crab(partialTick);
        if (crab == 0.0) {
            return;
        }
        final double yaw = Math.toRadians(crab);
        final double bow = host.crabBow();
        final double tail = host.crabTail();
        for (int i = 0; i < st.crabBones.length; i++) {
            final Bone bone = st.crabBones[i];
            final double[] share = st.crabShare[i];
            // Example: crab 10 degrees, share {0.5, 1, 0} and bow 0.1 add 10 × (0.5 + 0.1) = 6
            // degrees, as radians, to the bone's yaw.
            bone.setRotY(bone.getRotY() + (float) (yaw * (share[0] + share[1] * bow + share[2] * tail)));
            capture(write, bone.getName());
        }
    }

    /**
     * memo[i] holds the rotations left after last frame's solve in slots 0..2 and the rotations
     * that solve started from in 3..5. If the bone still carries exactly its solved values,
     * nothing else wrote it, so the old input is restored and the solve does not stack on its own
     * output; otherwise the new value becomes the input. NaN in slot 0 marks a bone with no record
     * yet.
     */
    private static void restore(final AxialBody st) {
        for (int i = 0; i < st.memoBones.length; i++) {
            final Bone bone = st.memoBones[i];
            final float[] m = st.memo[i];
            if (!Float.isNaN(m[0]) && bone.getRotX() == m[0] && bone.getRotY() == m[1] && bone.getRotZ() == m[2]) {
                bone.setRotX(m[3]);
                bone.setRotY(m[4]);
                bone.setRotZ(m[5]);
            }
            m[3] = bone.getRotX();
            m[4] = bone.getRotY();
            m[5] = bone.getRotZ();
        }
    }

    private static void remember(final AxialBody st) {
        for (int i = 0; i < st.memoBones.length; i++) {
            final Bone bone = st.memoBones[i];
            final float[] m = st.memo[i];
            m[0] = bone.getRotX();
            m[1] = bone.getRotY();
            m[2] = bone.getRotZ();
        }
    }

    /**
     * Only bones present in write are registered, with one correction per rotation axis.
     */
    static void capture(final RigWrite write, final String bone) {
        if (!write.has(bone)) {
            return;
        }
        write.correct(bone, BoneAxis.ROT_X);
        write.correct(bone, BoneAxis.ROT_Y);
        write.correct(bone, BoneAxis.ROT_Z);
    }
}
