/*
 * Holds one limb's definition, its runtime state, the bones bound to it and reusable solve
 * scratch. The vectors, matrices and quaternions are final and are overwritten in place on each
 * solve rather than reallocated. The index fields are later compared against -1 and other
 * negatives to tell whether a bone was found.
 */
package net.lannefen.liberanimalium.render.limbs;

import java.util.List;

import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.LimbDef;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One limb's bound bones and its solve scratch.
 */
public final class Limb {
	/** The limb's definition. */
	public final LimbDef def;
	/** The limb's runtime state. */
	public final LimbState st;

	/**
	 * GripSolver skips the limb when root, mid or eff is null.
	 */
	public AzBone root;
	public AzBone mid;
	public AzBone eff;
	public List<AzBone> ancestors;
	/**
	 * After FaunaLegReachSolver.walk, a negative value in iRoot, iMid or iEff makes GripSolver
	 * skip the limb.
	 */
	public int iRoot;
	public int iMid;
	public int iEff;
	public int iAttitude = -1;
	/**
	 * Position among {@link LimbRig#limbs}.
	 */
	public int index;
	/**
	 * Each anchor's name joins the set of bones GripSolver reports as written.
	 */
	public AzBone[] anchors = new AzBone[0];
	public List<AzBone>[] anchorAncestors;
	public int[] anchorFrom;
	public int[] anchorHangs;
	public Quaternionf[] anchorWorld = new Quaternionf[0];
	public boolean[] anchorLocked = new boolean[0];
	public AzBone knee;
	/**
	 * A negative value means no knee joint, so the straight leg length is hip-to-knee plus
	 * knee-to-foot instead of ZLeg.longest.
	 */
	public int iKnee = -1;
	public final Vector3f kneeJoint = new Vector3f();
	public final Vector3f hinge = new Vector3f();
	public final Vector3f footFolded = new Vector3f();
	public int zSide;
	/** Which way this limb bends. */
	public final Vector3f hingeLocal = new Vector3f(1, 0, 0);
	/** False until {@code hingeLocal} is known. */
	public boolean hingeKnown;
	public AzBone[] highBones = new AzBone[0];
	public AzBone[] lowBones = new AzBone[0];
	public float[][] highDeg = new float[0][];
	public float[][] lowDeg = new float[0][];
	public final Matrix4f rootParent = new Matrix4f();
	public final Matrix4f midParent = new Matrix4f();
	public final Matrix4f effParent = new Matrix4f();
	public final Matrix4f effParentClip = new Matrix4f();
	public final Matrix4f newMidParent = new Matrix4f();
	/**
	 * GripSolver reads this after aim and builds each digit's frame from it and eff.
	 */
	public final Matrix4f effParentNew = new Matrix4f();
	public final Vector3f rHip = new Vector3f();
	public final Vector3f mKnee = new Vector3f();
	public final Vector3f eFoot = new Vector3f();
	public final Vector3f footClip = new Vector3f();
	public final Vector3f newKnee = new Vector3f();
	public final Vector3f newFoot = new Vector3f();
	/**
	 * GripSolver sets this to eFoot blended toward the grip point by the weight; a weight of 0.5
	 * gives the halfway point.
	 */
	public final Vector3f target = new Vector3f();
	public final Vector3f solMid = new Vector3f();
	/**
	 * Read after aim as the solved foot, to measure how far it misses the target.
	 */
	public final Vector3f solEnd = new Vector3f();
	public final Vector3f hipHome = new Vector3f();
	public final Vector3f footHome = new Vector3f();
	public final Quaternionf effAnimWorld = new Quaternionf();
	public final Quaternionf untilt = new Quaternionf();

	public Limb(LimbDef def, LimbState st) {
		this.def = def;
		this.st = st;
	}
}
