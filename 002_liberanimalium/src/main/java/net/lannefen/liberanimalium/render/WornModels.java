package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import mod.azure.azurelib.common.model.AzBakedModel;

import net.lannefen.liberanimalium.compat.Verts;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A model worn on a posed body, drawn on the CPU from the body's cached bone pose;
 * entity renderers hand their pose here.
 */
public final class WornModels {

    private WornModels() {
    }

    /**
     * Draws the worn model from the body's posed geometry.
     *
     * @param root the pose the vertices are drawn under
     * @return true when a cached pose could draw it; false when there is no cached pose or no worn model
     */
    public static boolean drawCpu(int entityId, AzBakedModel worn, PoseStack.Pose root, VertexConsumer out,
                                  int light, int overlay, float red, float green, float blue, float alpha) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        if (frame == null || worn == null) {
            return false;
        }
        // The mesh is built against the frame's layout, so its bone indices address the cached
        // pose.
        ModelMesh mesh = ModelMesh.worn(worn, frame.layout());
        int quads = mesh.quads();
        if (quads == 0) {
            // A worn model with no quads counts as drawn.
            return true;
        }
        // Each quad takes 15 floats: the face normal at o..o+2, then four corners of three floats
        // each.
        float[] posed = new float[quads * 15];
        mesh.transform(frame.pose(), posed);
        float[] uv = mesh.uv();
        Matrix4f m = root.pose();
        Matrix3f n = root.normal();
        // Each posed quad holds 15 floats: the normal, then four corner positions.
        for (int q = 0, o = 0; q < quads; q++, o += 15) {
            for (int i = 0; i < 4; i++) {
                int p = o + 3 + i * 3;
                // uv holds 2 floats per corner and 8 per quad, so quad 2, corner 1 starts at (8 +
                // 1) × 2 = 18.
                int t = (q * 4 + i) * 2;
                // All four corners share the quad's one face normal.
                Verts.entity(out, m, n, posed[p], posed[p + 1], posed[p + 2], red, green, blue, alpha,
                    uv[t], uv[t + 1], overlay, light, posed[o], posed[o + 1], posed[o + 2]);
            }
        }
        return true;
    }

    /**
     * Random world points on the wearer's upward faces that belong to bones the worn model dresses.
     */
    public static void upwardPoints(int entityId, AzBakedModel wearer, AzBakedModel worn, float minUp, float minArea, float chance,
                                    Vec3 body, RandomSource random, Consumer<Vec3> out) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        Matrix4f toWorld = BonePalettes.modelToWorld(entityId);
        // Without a cached pose or a model-to-world transform, no points are produced.
        if (frame == null || toWorld == null || worn == null || wearer == null) {
            return;
        }
        boolean[] dressed = new boolean[frame.layout().size()];
        for (int b : ModelMesh.worn(worn, frame.layout()).bones()) {
            dressed[b] = true;
        }
        ModelMesh mesh = ModelMesh.of(wearer);
        int quads = mesh.quads();
        int[] quadBone = mesh.bones();
        float[] posed = new float[quads * 15];
        mesh.transform(frame.pose(), posed);
        // The upper 3×3 turns normals into world orientation. Normalising removes any scale it
        // carries.
        Matrix3f turn = toWorld.get3x3(new Matrix3f());
        Vector3f normal = new Vector3f();
        // 256 = 16 × 16, so a minArea of 64 becomes 0.25.
        float minBlocks = minArea / 256.0f;
        for (int q = 0, o = 0; q < quads; q++, o += 15) {
            // A wearer bone index beyond the layout is treated as undressed.
            if (quadBone[q] >= dressed.length || !dressed[quadBone[q]]) {
                continue;
            }
            turn.transform(normal.set(posed[o], posed[o + 1], posed[o + 2])).normalize();
            // The random draw comes last, so quads rejected by facing or area consume no random
            // number.
            if (normal.y() < minUp || quadArea(posed, o + 3) < minBlocks
                || random.nextFloat() >= chance) {
                continue;
            }
            Vector3f a = corner(posed, o + 3, 0);
            Vector3f b = corner(posed, o + 3, 1);
            Vector3f d = corner(posed, o + 3, 3);
            // The point is a + u(b − a) + v(d − a), which covers the parallelogram spanned at
            // corner a. Corner c is not used.
            Vector3f point = new Vector3f(a)
                .add(new Vector3f(b).sub(a).mul(random.nextFloat()))
                .add(new Vector3f(d).sub(a).mul(random.nextFloat()));
            toWorld.transformPosition(point);
            // toWorld yields an offset from the body, so the body position is added here.
            out.accept(new Vec3(body.x + point.x(), body.y + point.y(), body.z + point.z()));
        }
    }

    private static Vector3f corner(float[] posed, int first, int i) {
        int p = first + i * 3;
        return new Vector3f(posed[p], posed[p + 1], posed[p + 2]);
    }

    private static float quadArea(float[] posed, int first) {
        Vector3f a = corner(posed, first, 0);
        Vector3f b = corner(posed, first, 1);
        Vector3f d = corner(posed, first, 3);
        // The cross-product length is the area of the parallelogram on edges ab and ad, in the
        // same units as posed.
        return new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a)).length();
    }
}
