package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.compat.Verts;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Worn models posed on the CPU from the wearer's current bone palette: drawing them, and picking points on the
 * wearer's upward-facing surfaces.
 */
public final class WornModels {

    private WornModels() {
    }

    /**
     * Draw a worn model's quads posed with the wearer's bone palette for this frame, into a vanilla consumer.
     *
     * @return false when there is no palette frame for the entity or no worn skeleton, so the caller can fall back.
     */
    public static boolean drawCpu(int entityId, Skeleton worn, PoseStack.Pose root,
            VertexConsumer out, int light, int overlay,
            float red, float green, float blue, float alpha) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        if (frame == null || worn == null) {
            return false;
        }
        ModelMesh mesh = ModelMesh.worn(worn, frame.layout());
        int quads = mesh.quads();
        // An empty worn mesh still counts as drawn, so the caller does not fall back.
        if (quads == 0) {
            return true;
        }
        // Each posed quad is 15 floats: its normal, then four corner positions.
        float[] posed = new float[quads * 15];
        mesh.transform(frame.pose(), posed);
        float[] uv = mesh.uv();
        Matrix4f m = root.pose();
        Matrix3f n = root.normal();
        for (int q = 0, o = 0; q < quads; q++, o += 15) {
            for (int i = 0; i < 4; i++) {
                // The first 3 floats of a block are the normal, so corner i starts at o + 3 + i *
                // 3.
                int p = o + 3 + i * 3;
                // UVs are 2 floats per corner and 4 corners per quad. For quad 2, corner 1, t is
                // 18.
                int t = (q * 4 + i) * 2;
                // All four corners of a quad are given the same face normal.
                Verts.entity(out, m, n, posed[p], posed[p + 1], posed[p + 2],
                        red, green, blue, alpha, uv[t], uv[t + 1],
                        overlay, light, posed[o], posed[o + 1], posed[o + 2]);
            }
        }
        return true;
    }

    /**
     * Random world points on the posed wearer's faces that belong to bones the worn model covers, face up enough, and
     * are large enough. Each qualifying face is taken with the given chance and yields one random point on it.
     *
     * @param minUp   the least world-space normal Y a face must have
     * @param minArea the least face area, in model units squared
     * @param chance  the chance of taking each qualifying face
     * @param body    the world position the model-to-world offset is added to
     */
    public static void upwardPoints(int entityId, Skeleton wearer, Skeleton worn, float minUp, float minArea, float chance,
                                    Vec3 body, RandomSource rng, Consumer<Vec3> out) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        Matrix4f toWorld = BonePalettes.modelToWorld(entityId);
        if (frame == null || toWorld == null || worn == null || wearer == null) {
            return;
        }
        // Only the wearer's bones that the worn model has geometry on.
        boolean[] dressed = new boolean[frame.layout().size()];
        // The dressed bone indices are in the wearer's palette layout, which is the same layout
        // the wearer mesh's quads refer to.
        for (int b : ModelMesh.worn(worn, frame.layout()).bones()) {
            dressed[b] = true;
        }
        ModelMesh mesh = ModelMesh.of(wearer);
        int quads = mesh.quads();
        int[] quadBone = mesh.bones();
        float[] posed = new float[quads * 15];
        mesh.transform(frame.pose(), posed);
        Matrix3f turn = toWorld.get3x3(new Matrix3f());
        Vector3f normal = new Vector3f();
        // Positions are compared in blocks. 256 is 16 squared, so a minArea of 64 becomes 0.25.
        float minBlocks = minArea / 256.0F;
        for (int q = 0, o = 0; q < quads; q++, o += 15) {
            // A quad on a bone outside the palette layout is skipped rather than indexing past the
            // array.
            if (quadBone[q] >= dressed.length || !dressed[quadBone[q]]) {
                continue;
            }
            // Only the 3x3 part is applied, so translation does not touch the normal. The result
            // is renormalized so minUp is compared against a unit Y.
            turn.transform(normal.set(posed[o], posed[o + 1], posed[o + 2])).normalize();
            // The random draw comes last, so faces rejected by the normal or area test take no
            // random number. A chance of 0 never takes a face, and a chance of 1 always does.
            if (normal.y() < minUp || quadArea(posed, o + 3) < minBlocks || rng.nextFloat() >= chance) {
                continue;
            }
            // A uniform point of the face by its two edges from the first corner.
            Vector3f a = corner(posed, o + 3, 0);
            Vector3f b = corner(posed, o + 3, 1);
            Vector3f d = corner(posed, o + 3, 3);
            // Uniform over the parallelogram spanned by the edges from a to b and from a to d.
            // This matches the face when the quad is a parallelogram.
            Vector3f point = new Vector3f(a)
                    .add(new Vector3f(b).sub(a).mul(rng.nextFloat()))
                    .add(new Vector3f(d).sub(a).mul(rng.nextFloat()));
            // This includes toWorld's translation. The body position is added after it, as the
            // offset is relative to the body.
            toWorld.transformPosition(point);
            out.accept(new Vec3(body.x + point.x(), body.y + point.y(), body.z + point.z()));
        }
    }

    /** One corner of a packed quad's position block, in the wearer's model space. */
    private static Vector3f corner(float[] posed, int first, int i) {
        int p = first + i * 3;
        return new Vector3f(posed[p], posed[p + 1], posed[p + 2]);
    }

    /**
     * A posed quad's area, from its parallelogram measure across two adjacent edges.
     */
    private static float quadArea(float[] posed, int first) {
        Vector3f a = corner(posed, first, 0);
        Vector3f b = corner(posed, first, 1);
        Vector3f d = corner(posed, first, 3);
        // The cross product's length is the parallelogram's area. Edges of 1 and 2 at right angles
        // give 2.
        return new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a)).length();
    }
}
