package net.lannefen.liberanimalium.render.membrane;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.ModelMath;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Derives the membrane joint rows and per-profile crease heights from a model and the current
 * frame. Nothing is cached: every call recomputes from the live frame through
 * {@link MembraneFlex#beginFrame}.
 */
public final class MembraneProfiles {
	private MembraneProfiles() {
	}

	/** Reusable scratch for {@link #heights}. */
	private static final Vector3f CORNER1 = new Vector3f(), CORNER2 = new Vector3f(), CORNER4 = new Vector3f(),
		FOLD_A = new Vector3f(), FOLD_B = new Vector3f(), FOLD_D = new Vector3f();

	/**
	 * The row array the membrane profiles address into: pose matrices placed at their layout bone
	 * index, followed by the helper matrices.
	 */
	public static Matrix4fc[] rows(BonePalettes.Frame frame) {
		// Pose matrices fill indices [0, pose.length) by layout bone index, and helpers follow
		// from pose.length upward.
		Matrix4fc[] rows = new Matrix4fc[frame.pose().length + frame.helpers().length];
		for (int i = 0; i < frame.pose().length; i++)
			rows[frame.layout().bone(i).index()] = frame.pose()[i];
		for (int h = 0; h < frame.helpers().length; h++)
			rows[frame.pose().length + h] = frame.helpers()[h];
		return rows;
	}

	/**
	 * Crease heights per model profile: {@link MembraneFlex#creaseHeight} evaluated from the profile
	 * cube's live corners and, when set, its fold reference points, scaled by the profile's peak
	 * scale. Returns null when the model has no profiles.
	 */
	public static float[] heights(FaunaBase entity, float partialTick, Model model, Rig rig, BonePalettes.Frame frame) {
		Model.Profile[] profiles = model.profiles();
		// This returns null, not an empty array, so callers must check for it.
		if (profiles.length == 0) return null;
		Matrix4fc[] mats = rows(frame);
		// This advances the body's stored phase. A second call at the same time gets dt 0 and does
		// not advance it again.
		MembraneFlex.FrameParams f = MembraneFlex.beginFrame(entity, partialTick);
		float[] out = new float[profiles.length];
		for (int p = 0; p < profiles.length; p++) {
			Model.Profile pr = profiles[p];
			int c = pr.cube();
			// Corners 0, 1 and 3 feed c0, c1 and c3 of creaseHeight, and corner 2 is not used.
			ModelMath.corner(model, model.cubeCorner(c, 0), mats, CORNER1);
			ModelMath.corner(model, model.cubeCorner(c, 1), mats, CORNER2);
			ModelMath.corner(model, model.cubeCorner(c, 3), mats, CORNER4);
			boolean fold = pr.foldRef() != null;
			if (fold) {
				ModelMath.point(rig, mats, pr.foldRef()[0], FOLD_A);
				ModelMath.point(rig, mats, pr.foldRef()[1], FOLD_B);
				ModelMath.point(rig, mats, pr.foldRef()[2], FOLD_D);
			}
			// The static scratch vectors are overwritten per profile, so only the returned height
			// is kept. Null fold points make creaseHeight use the corners.
			float h = MembraneFlex.creaseHeight(pr.phase(), pr.restRatio(), CORNER1, CORNER2, CORNER4,
				fold ? FOLD_A : null, fold ? FOLD_B : null, fold ? FOLD_D : null, f);
			out[p] = h * pr.peakScale();
		}
		return out;
	}
}
