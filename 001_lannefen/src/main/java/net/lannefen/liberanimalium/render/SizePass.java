package net.lannefen.liberanimalium.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/** Size pass: scales the "root" bone by the spec's size multiplier and
 * scales the position offsets written on its ancestors to match.
 */
final class SizePass implements RigPass {

	@Override
	public String name() {
		return "size";
	}

	@Override
	public void solve(RigFrame frame) {
		applySizeScaling(frame);
	}

	private static void applySizeScaling(RigFrame frame) {
		// The frame's body must be a FaunaBase, or this cast throws.
		FaunaBase body = (FaunaBase) frame.body;
		float scale = frame.spec.size().multiplier();
		String root = FaunaProceduralAnimator.first(frame, "root");
		// Without a root bone nothing is scaled, not even the ancestors.
		if (root == null) return;
		frame.write.set(root, BoneAxis.SCALE_X, scale);
		frame.write.set(root, BoneAxis.SCALE_Y, scale);
		frame.write.set(root, BoneAxis.SCALE_Z, scale);
		scaleMovesAbove(frame, body, root, scale);
	}

	/** Last scaled position write per bone, per body. */
	private static final Map<FaunaBase, Map<String, float[]>> WRITTEN =
		Collections.synchronizedMap(
			new WeakHashMap<>());

	/**
	 * Scales the written position offsets of the root's ancestors by the
	 * size multiplier. The last scaled value of each axis is remembered,
	 * so a value that was not rewritten since is not scaled again.
	 */
	private static void scaleMovesAbove(RigFrame frame, FaunaBase body, String root, float scale) {
		Bone bone = frame.skeleton.getBoneOrNull(root);
		if (bone == null) return;
		List<Bone> chain =
			BoneFk.ancestorsTopDown(
				bone, frame.skeleton);
		Map<String, float[]> written = WRITTEN.computeIfAbsent(
			body, b -> new HashMap<>());
		// The chain runs top-down and ends with the root itself.
		for (int i = 0; i < chain.size() - 1; i++) { // ancestors only, not the root itself
			String bn = chain.get(i).getName();
			if (!frame.write.has(bn)) continue;
			float[] last = written.computeIfAbsent(bn,
				n -> new float[] {Float.NaN, Float.NaN, Float.NaN});
			for (int a = 0; a < 3; a++) {
				// Relies on POS_X, POS_Y and POS_Z having consecutive ordinals.
				BoneAxis axis = BoneAxis.values()[BoneAxis.POS_X.ordinal() + a];
				float now = frame.write.read(bn, axis);
				// A value equal to the last scaled one is this pass's own earlier write, so
				// scaling it again would compound. For example, a write of 2 at scale 1.5 becomes
				// 3. If it still reads 3 on the next frame, it is left alone.
				if (now == 0f || now == last[a]) continue;
				last[a] = now * scale;
				frame.write.set(bn, axis, last[a]);
			}
		}
	}
}
