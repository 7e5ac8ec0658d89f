package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.rig.Bone;

/**
 * The axial chain's per-entity state: skeleton, spec, plan, branches, the
 * per-step drive-gain scaffold and the evaluator's memo.
 */
final class AxialBody {
    net.lannefen.liberanimalium.anim.core.rig.Skeleton skeleton;
    net.lannefen.liberanimalium.anim.rig.RigSpec spec;
    // The body plan captured alongside the skeleton.
    net.lannefen.liberanimalium.body.BodyPlan plan;

    /**
     * Arrays start empty rather than null, so length checks need no null test.
     */
    AxialBranch[] branches = new AxialBranch[0];
    /** Transform into model space. */
    final org.joml.Matrix4f toModel = new org.joml.Matrix4f();

    net.lannefen.liberanimalium.anim.core.axial.Drives drives;
    String[] driveBones = new String[0];
    String[] driveSection = new String[0];
    /**
     * MIN_VALUE means the first real tick never matches, so the first frame always steps the drive
     * gains.
     */
    int drivenTick = Integer.MIN_VALUE;
    double[] gainBefore = new double[0];
    double[] gainNow = new double[0];
    boolean[] driveEased = new boolean[0];

    /**
     * Per-bone evaluator memo: {@code memo} rows belong to the bones in
     * {@code memoBones}; {@code driveRefs} and {@code driveRow} map drive
     * bones to their rows.
     */
    Bone[] memoBones = new Bone[0];
    /**
     * Row i belongs to memoBones[i]; the two arrays stay the same length.
     */
    float[][] memo = new float[0][];
    Bone[] driveRefs = new Bone[0];
    /**
     * driveRow[i] is the memo row for driveRefs[i].
     */
    int[] driveRow = new int[0];
}
