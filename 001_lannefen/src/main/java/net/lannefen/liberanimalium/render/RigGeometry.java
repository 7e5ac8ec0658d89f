package net.lannefen.liberanimalium.render;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.RigCube;
import net.lannefen.liberanimalium.anim.core.rig.RigCubes;

import org.joml.Vector3f;

/**
 * Rig-agnostic view of a bone's geometry: reads the converted model when
 * the rig has one, else the bone's own cubes.
 */
public final class RigGeometry {

	private RigGeometry() {
	}

	/**
	 * The bone's far end. Null when the model has no cubes for the bone
	 * or its far-end extent is NaN.
	 */
	public static Vector3f farEnd(Bone bone) {
		Model model = ModelAssets.modelOf(bone.skeleton().rig());
		// Without a converted model, the answer comes from the rig's own cubes.
		if (model == null) return RigCubes.farEnd(bone.rig());
		int b = bone.index();
		// Indices 6 to 8 hold the far end's x, y and z. A bone index past the model's bones yields
		// null.
		if (b >= model.bones() || !model.hasCubes(b)
			|| Float.isNaN(model.extent(b, 6)))
			return null;
		return new Vector3f(model.extent(b, 6),
			model.extent(b, 7),
			model.extent(b, 8));
	}

	/**
	 * A bone's cuboids as boxes ({@code minX,minY,minZ,maxX,maxY,maxZ}) —
	 * the converted model's cubes when there is one, the bone's cubes
	 * otherwise.
	 */
	public static List<float[]> boxes(Bone bone) {
		List<float[]> out = new ArrayList<>();
		Model model = ModelAssets.modelOf(bone.skeleton().rig());
		if (model == null) {
			Vector3f min = new Vector3f();
			Vector3f max = new Vector3f();
			for (RigCube cube : bone.getCubes()) {
				// Reset per cube. If bounds writes nothing, min stays above max and the cube is
				// skipped.
				min.set(Float.MAX_VALUE);
				max.set(-Float.MAX_VALUE);
				RigCubes.bounds(cube, min, max);
				if (min.x > max.x) continue; // no bounds written
				out.add(new float[] {min.x, min.y, min.z, max.x, max.y, max.z});
			}
			return out;
		}
		int b = bone.index();
		for (int c = 0; c < model.cubes(); c++) {
			// Only this bone's cubes contribute boxes.
			if (model.range(c) == 3
				|| model.boneOf(c) != b) continue;
			float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
				-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
			for (int f = 0; f < 6; f++) {
				// Bit f of the mask enables face f. Only enabled faces add their 4 corners to the
				// box.
				if ((model.faceMask(c) & 1 << f) == 0) continue;
				for (int k = 0; k < 4; k++) {
					int corner = model.faceCorner(c, f, k);
					box[0] = Math.min(box[0], model.pointX(corner));
					box[1] = Math.min(box[1], model.pointY(corner));
					box[2] = Math.min(box[2], model.pointZ(corner));
					box[3] = Math.max(box[3], model.pointX(corner));
					box[4] = Math.max(box[4], model.pointY(corner));
					box[5] = Math.max(box[5], model.pointZ(corner));
				}
			}
			if (box[0] <= box[3]) out.add(box); // skip cubes with no face in the mask
		}
		return out;
	}
}
