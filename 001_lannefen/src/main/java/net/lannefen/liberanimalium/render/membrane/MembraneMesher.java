package net.lannefen.liberanimalium.render.membrane;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.model.membrane.MembranePanel;
import net.lannefen.liberanimalium.anim.core.model.membrane.MembraneSeams;
import net.lannefen.liberanimalium.compat.Verts;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Geometry builder for one membrane panel's mesh strip. It fits each panel to its live corners
 * every frame, displacing along the dorsal axis by the crease height ({@link MembraneFlex#creaseHeight}),
 * damped at pinned seams ({@link MembraneSeams#pinned}), while the UVs are interpolated from the
 * panel's rest UVs so the texture does not slide.
 *
 * <p>The strip is a {@value #GU}x{@value #GV} grid of cells, each emitted as one quad; the vertex
 * order is reversed for the bottom side so it culls from the opposite direction.
 */
public final class MembraneMesher {
	/** Grid cells along u / v (3x2 = 6 cells). */
	private static final int GU = 3, GV = 2;
	/** Optional transverse crease rounding (disabled). */
	private static final boolean CURVED_CREASE = false;
	private static final float CREASE_BOW = 0.18f;

	// Per-mesher scratch, zero steady-state allocation.
	private final Vector3f[][] gp = new Vector3f[GU + 1][GV + 1];
	private final float[][][] guv = new float[GU + 1][GV + 1][2];
	private final Vector3f dorsalScratch = new Vector3f(), dorsalTmp = new Vector3f(), nrmScratch = new Vector3f();

	public MembraneMesher() {
		for (int i = 0; i <= GU; i++) for (int j = 0; j <= GV; j++) gp[i][j] = new Vector3f();
	}

	/**
	 * Draws one membrane panel fitted to its live corners with UVs interpolated from
	 * {@code p.uvTop()}.
	 *
	 * @param mats     this frame's matrices (dorsal-axis anchor)
	 * @param creaseH  crease height ({@link MembraneFlex#creaseHeight})
	 * @param pinU0    the u=0 end is welded; pinU1 the u=1 end
	 * @param side     +1 top / -1 bottom: flips the normal and emission order; {@code side * lift} offsets the strip along the dorsal axis
	 */
	public void drawOver(MembranePanel p, Map<String, Matrix4f> mats,
						 Vector3f c0, Vector3f c1, Vector3f c2, Vector3f c3,
						 float creaseH, boolean pinU0, boolean pinU1, float side, float lift, VertexConsumer vc, int light, int ov) {
		// Tail panels push their outer edge corners outward.
		c0 = tailEdge(p, c0, c1);
		// Each outer corner moves away from its neighbour along the panel edge: c0 away from c1,
		// and c3 away from c2.
		c3 = tailEdge(p, c3, c2);
		Vector3f d = computeDorsal(p, mats, c0, c1, c3);
		// Passing side * lift moves the top and bottom strips apart by 2 * lift along the dorsal
		// axis.
		grid(p, c0, c1, c2, c3, d, creaseH, pinU0, pinU1, side * lift, p.uvTop());
		// The normal is the dorsal axis flipped onto this strip's side, matching the winding flip.
		emitGrid(side > 0f, nrmScratch.set(d).mul(side), vc, light, ov);
	}

	/**
	 * The fitted point at normalised grid coords (u, v) of the panel drawn by {@link #drawOver},
	 * written into {@code out}. Side effect: leaves the face normal in {@link #normal()}.
	 */
	public Vector3f pointOver(MembranePanel p, Map<String, Matrix4f> mats,
							  Vector3f c0, Vector3f c1, Vector3f c2, Vector3f c3,
							  float creaseH, boolean pinU0, boolean pinU1, float side, float lift, float u, float v, Vector3f out) {
		c0 = tailEdge(p, c0, c1);
		c3 = tailEdge(p, c3, c2);
		Vector3f d = computeDorsal(p, mats, c0, c1, c3);
		// This uses the same tail-edge and dorsal steps as drawOver, so the returned point lies on
		// the drawn strip for the same inputs.
		vertexAt(p, c0, c1, c2, c3, d, creaseH, pinU0, pinU1, side * lift, u, v, out);
		// Same sign convention as the mesh.
		nrmScratch.set(d).mul(side);
		return out;
	}

	/** The normal from the last {@link #drawOver}/{@link #pointOver} call (dorsal axis times side). */
	public Vector3f normal() {
		// This returns the shared scratch vector, which the next drawOver or pointOver call
		// overwrites. Copy it to keep it.
		return nrmScratch;
	}

	/** For panels whose first corner name starts with "tail", moves the corner a fixed distance
	 *  further away from its neighbour; otherwise returns it unchanged. */
	private static Vector3f tailEdge(MembranePanel p, Vector3f c0, Vector3f c1) {
		if (!p.corner()[0].toLowerCase(Locale.ROOT).startsWith("tail")) return c0;
		Vector3f center = new Vector3f(c0).sub(c1);
		// If c0 coincides with c1, the direction is undefined, so the corner stays where it is.
		if (center.lengthSquared() <= 1e-9f) return c0;
		// This builds a new vector, so the caller's corner is not changed. The result sits 0.09375
		// beyond c0.
		return center.normalize().mul(0.09375f).add(c0);
	}

	/** Warp every grid vertex with the shared crease model and interpolate its UV. */
	private void grid(MembranePanel p, Vector3f c0, Vector3f c1, Vector3f c2, Vector3f c3, Vector3f d,
					  float creaseH, boolean pinU0, boolean pinU1, float lift, float[][] uv) {
		for (int i = 0; i <= GU; i++) {
			for (int j = 0; j <= GV; j++) {
				float u = i / (float) GU, v = j / (float) GV;
				vertexAt(p, c0, c1, c2, c3, d, creaseH, pinU0, pinU1, lift, u, v, gp[i][j]);
				// bilinear UV at the undeformed grid coord
				guv[i][j][0] = uv[0][0] * (1 - u) * (1 - v) + uv[1][0] * u * (1 - v) + uv[2][0] * u * v + uv[3][0] * (1 - u) * v;
				guv[i][j][1] = uv[0][1] * (1 - u) * (1 - v) + uv[1][1] * u * (1 - v) + uv[2][1] * u * v + uv[3][1] * (1 - u) * v;
			}
		}
	}

	/** Bilinearly interpolate the corners and offset along the dorsal axis by the lift minus the
	 *  crease, scaled by the taper, pin damping and transverse profile. */
	private static Vector3f vertexAt(MembranePanel p, Vector3f c0, Vector3f c1, Vector3f c2, Vector3f c3, Vector3f d,
									 float creaseH, boolean pinU0, boolean pinU1, float lift, float u, float v, Vector3f out) {
		// The four weights always sum to 1. The corners sit at c0 (0,0), c1 (1,0), c2 (1,1) and c3
		// (0,1).
		float w00 = (1 - u) * (1 - v), w10 = u * (1 - v), w11 = u * v, w01 = (1 - u) * v;
		float x = c0.x() * w00 + c1.x() * w10 + c2.x() * w11 + c3.x() * w01;
		float y = c0.y() * w00 + c1.y() * w10 + c2.y() * w11 + c3.y() * w01;
		float z = c0.z() * w00 + c1.z() * w10 + c2.z() * w11 + c3.z() * w01;
		float uSpan = p.uStart() + (p.uEnd() - p.uStart()) * u;
		// creasePeak picks the taper direction: 1 grows with uSpan, otherwise it is inverted.
		float taper = (p.creasePeak() == 1 ? uSpan : 1f - uSpan) * MembraneSeams.pinned(pinU0, pinU1, u);
		// Transverse profile: zero at v=0 and v=1, peak at v=0.5.
		float prof = (1 - Math.abs(2 * v - 1)) * taper;
		// A positive crease moves the point against the dorsal axis. The lift applies uniformly,
		// including on the edges.
		float dd = lift - creaseH * prof;
		return out.set(x + d.x() * dd, y + d.y() * dd, z + d.z() * dd);
	}

	/** Emit the grid as quads; the reversed order on the bottom side flips the winding. */
	private void emitGrid(boolean top, Vector3f nrm, VertexConsumer vc, int light, int ov) {
		// GU × GV = 6 quads, which is 24 vertices per call.
		for (int i = 0; i < GU; i++)
			for (int j = 0; j < GV; j++) {
				if (top) { // v00->v10->v11->v01
					emit(vc, gp[i][j], nrm, guv[i][j], light, ov);
					emit(vc, gp[i + 1][j], nrm, guv[i + 1][j], light, ov);
					emit(vc, gp[i + 1][j + 1], nrm, guv[i + 1][j + 1], light, ov);
					emit(vc, gp[i][j + 1], nrm, guv[i][j + 1], light, ov);
				} else {    // reversed: v01->v11->v10->v00
					emit(vc, gp[i][j + 1], nrm, guv[i][j + 1], light, ov);
					emit(vc, gp[i + 1][j + 1], nrm, guv[i + 1][j + 1], light, ov);
					emit(vc, gp[i + 1][j], nrm, guv[i + 1][j], light, ov);
					emit(vc, gp[i][j], nrm, guv[i][j], light, ov);
				}
			}
	}

	/** Resolve the dorsal axis from the anchor matrix applied to the panel's local dorsal, falling
	 *  back to the corner normal, then to +Y if that is degenerate too. */
	private Vector3f computeDorsal(MembranePanel p, Map<String, Matrix4f> mats, Vector3f c0, Vector3f c1, Vector3f c3) {
		Matrix4f am = mats.get(p.dorsalAnchor());
		if (am != null && p.localDorsal() != null) {
			float[] m = p.localDorsal();
			// transformDirection ignores the matrix translation, so only the anchor's rotation and
			// scale orient the dorsal axis.
			am.transformDirection(dorsalScratch.set(m[0], m[1], m[2]));
			if (dorsalScratch.lengthSquared() > 1e-9f) return dorsalScratch.normalize();
		}
		// The fallback normal is (c1 − c0) × (c3 − c0), so its sign depends on the corner order.
		dorsalScratch.set(c1).sub(c0).cross(dorsalTmp.set(c3).sub(c0));
		// Collinear or coincident corners give a zero cross product, so +Y is used.
		return dorsalScratch.lengthSquared() > 1e-9f ? dorsalScratch.normalize() : dorsalScratch.set(0, 1, 0);
	}

	private static void emit(VertexConsumer vc, Vector3f p, Vector3f nrm, float[] uv, int light, int ov) {
		Verts.entity(vc, p.x(), p.y(), p.z(), 1f, 1f, 1f, 1f, uv[0], uv[1], ov, light, nrm.x(), nrm.y(), nrm.z());
	}
}
