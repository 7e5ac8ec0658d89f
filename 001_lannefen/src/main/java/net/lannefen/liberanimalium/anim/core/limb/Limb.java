package net.lannefen.liberanimalium.anim.core.limb;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.rig.Bone;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One limb's solve context: def, bones, parent chains and reused solve scratch. */
public final class Limb {
    public final LimbDef def;
    public final LimbState st;

    // Named bones and their indices.
    public Bone root, mid, eff;
    public List<Bone> ancestors;
    /**
     * Indices of -1 mean no bone is assigned.
     */
    public int iRoot, iMid, iEff, iAttitude = -1;
    public int index;

    /** Secondary anchor bones that move with the limb. */
    public Bone[] anchors = new Bone[0];
    public List<Bone>[] anchorAncestors;
    public int[] anchorFrom;
    public int[] anchorHangs;
    public Quaternionf[] anchorWorld = new Quaternionf[0];
    public boolean[] anchorLocked = new boolean[0];

    // Optional knee bone.
    public Bone knee;
    public int iKnee = -1;

    // Knee joint, bend axis and folded foot.
    public final Vector3f kneeJoint = new Vector3f();
    public final Vector3f hinge = new Vector3f();
    public final Vector3f footFolded = new Vector3f();
    /** The fold's forward sign (+1/-1). */
    public int zSide;
    /** The learned bend axis in the parent's frame. */
    public final Vector3f hingeLocal = new Vector3f(1, 0, 0);
    public boolean hingeKnown;

    // Planted bone targets, one row per band.
    public Bone[] highBones = new Bone[0];
    public Bone[] lowBones = new Bone[0];
    /**
     * Each row lines up with the bone at the same index in highBones, and likewise for lowDeg and
     * lowBones.
     */
    public float[][] highDeg = new float[0][];
    public float[][] lowDeg = new float[0][];

    // Solve scratch.
    public final Matrix4f rootParent = new Matrix4f(), midParent = new Matrix4f(), effParent = new Matrix4f(),
            effParentClip = new Matrix4f(), newMidParent = new Matrix4f(), effParentNew = new Matrix4f();
    public final Vector3f rHip = new Vector3f(), mKnee = new Vector3f(), eFoot = new Vector3f(), footClip = new Vector3f(),
            newKnee = new Vector3f(), newFoot = new Vector3f(), target = new Vector3f();
    public final Vector3f solMid = new Vector3f(), solEnd = new Vector3f();
    public final Vector3f hipHome = new Vector3f(), footHome = new Vector3f();

    public final Quaternionf effAnimWorld = new Quaternionf();

    public final Quaternionf untilt = new Quaternionf();
    public Limb(LimbDef def, LimbState st) { this.def = def; this.st = st; }
}
