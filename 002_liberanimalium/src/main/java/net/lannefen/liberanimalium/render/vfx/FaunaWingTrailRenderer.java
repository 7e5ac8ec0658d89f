/*
 * Draws a fading, camera-facing ribbon along a creature's wing trail. render reads the trail's
 * ring buffer from the head index onward and turns each point into a camera-relative position. It
 * then works out a sideways offset per point and emits one double-sided quad for each pair of
 * neighbouring points. Every quad samples the shared animated texture, which is ticked on each
 * call before its location is fetched.
 */
package net.lannefen.liberanimalium.render.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lannefen.liberanimalium.compat.Verts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Ribbon trail: a flat ribbon perpendicular to the trail direction and the viewer,
 * with per-point alpha and per-vertex UVs over an animated dynamic texture.
 */
public class FaunaWingTrailRenderer {
	public static void render(FaunaWingTrail trail, MultiBufferSource vertexConsumerProvider,
			PoseStack.Pose matrices) {
		int count = trail.getPointCount();

		// A ribbon needs at least one segment. This also guards the i == 0 case below, which reads
		// positions[1].
		if (count < 2) return;

        // The texture is a shared singleton, so every render call advances its animation: two
        // trails drawn in a frame advance it twice.
        FaunaWingTrailTexture.getInstance().tick();
        ResourceLocation dynamicLoc = FaunaWingTrailTexture.getInstance().getResourceLocation();

        VertexConsumer lineVertexConsumer = vertexConsumerProvider.getBuffer(
                RenderType.beaconBeam(dynamicLoc, true)
        );
        // Full sky light so the wing trail stays bright
        int light = 15728640; // sky 240, block 0

		Vec3 pos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		Matrix3f matrix = matrices.normal();
		int head = trail.getHeadIndex();
		int capacity = trail.getCapacity();
		float u = count - 1; //Length, used for uv's

		Vector3f[] rights  = new Vector3f[count];  // ribbon half-width per point

		Vector3f[] positions = new Vector3f[count]; // camera-relative positions
		for (int i = 0; i < count; i++) {
			// Each point takes four floats in the ring buffer: x, y, z, then a value that scales
			// its alpha. Walking from the head index wraps at capacity.
			int idx = (head + i) % capacity;
			int b = idx * 4;
			positions[i] = new Vector3f(
					(float) (trail.buffer[b] - pos.x),
					(float) (trail.buffer[b + 1] - pos.y),
					(float) (trail.buffer[b + 2] - pos.z));
		}
		for (int i = 0; i < count; i++) {
			Vector3f p = positions[i];
			Vector3f dir = new Vector3f();
			if (i > 0 && i < count - 1) {
                // Averaged tangent for smoother joins on curved paths
				dir.add(new Vector3f(positions[i]).sub(positions[i - 1]).normalize());
				dir.add(new Vector3f(positions[i + 1]).sub(positions[i]).normalize());
				dir.normalize();
			} else if (i == 0) dir.set(new Vector3f(positions[1]).sub(positions[0]).normalize());
			else dir.set(new Vector3f(positions[i]).sub(positions[i - 1]).normalize());

			// The comparison is negated so that a NaN length also takes the fallback. Normalizing
			// a zero-length step, as when two points coincide, yields NaN.
			if (!(dir.lengthSquared() >= 1.0e-5f)) {
				rights[i] = new Vector3f(1, 0, 0); //Fallback for a degenerate direction
			} else {
				Vector3f camToP = new Vector3f(p).normalize();
				// Crossing the tangent with the view ray gives a side vector perpendicular to
				// both, so the ribbon faces the camera. 0.15 is the half-width, which makes the
				// strip 0.3 blocks wide.
				rights[i] = new Vector3f(dir).cross(camToP).normalize().mul(0.15f);
			}
		}

		for (int i = 0; i < count - 1; i++) {

			int index1 = (head + i) % capacity;
			int index2 = (head + i + 1) % capacity;
			int buffer1 = index1 * 4;
			int buffer2 = index2 * 4;

			// Alpha ramps with position. For count 5, the first point gets 0 and the last gets 4/5
			// of its stored weight times 255, so the i = 0 end fades out fully.
			int a1 = (int) ((i / (float) count) * trail.buffer[buffer1 + 3] * 255.0f);
			int a2 = (int) (((i + 1) / (float) count) * trail.buffer[buffer2 + 3] * 255.0f);

			// U runs from 0 at the first point to 1 at the last, so the texture stretches once
			// along the whole trail whatever its length. V is 0 on the +right edge and 1 on the
			// other.
			float u1 = i / u;
			float u2 = (i + 1) / u;
            //Get positions and right vectors from lists
			Vector3f p1 = positions[i];
			Vector3f p2 = positions[i + 1];
			Vector3f rv1 = rights[i];
			Vector3f rv2 = rights[i + 1];

			Vector3f c1 = new Vector3f(p1).add(rv1);
			Vector3f c2 = new Vector3f(p1).sub(rv1);
			Vector3f c3 = new Vector3f(p2).sub(rv2);
			Vector3f c4 = new Vector3f(p2).add(rv2);
            //Apply matrices
			matrix.transform(c1);
			matrix.transform(c2);
			matrix.transform(c3);
			matrix.transform(c4);

			//Front face
			vertexPos(lineVertexConsumer, c1, u1, 0, a1, light);
			vertexPos(lineVertexConsumer, c2, u1, 1, a1, light);
			vertexPos(lineVertexConsumer, c3, u2, 1, a2, light);
			vertexPos(lineVertexConsumer, c4, u2, 0, a2, light);
            //Draw other face
			vertexPos(lineVertexConsumer, c4, u2, 0, a2, light);
			vertexPos(lineVertexConsumer, c3, u2, 1, a2, light);
			vertexPos(lineVertexConsumer, c2, u1, 1, a1, light);
			vertexPos(lineVertexConsumer, c1, u1, 0, a1, light);
		}
	}

    private static void vertexPos(VertexConsumer lineVertexConsumer, Vector3f p, float u, float v, int a, int light) {
        vertexPos(lineVertexConsumer, p.x, p.y, p.z, u, v, a, light);
    }

    private static void vertexPos(VertexConsumer lineVertexConsumer, float x, float y, float z, float u, float v, int a, int light) {
        Verts.entity(lineVertexConsumer, x, y, z, 1f, 1f, 1f, a / 255f, u, v, OverlayTexture.NO_OVERLAY, light, 1f, 0, 0);
    }
}
