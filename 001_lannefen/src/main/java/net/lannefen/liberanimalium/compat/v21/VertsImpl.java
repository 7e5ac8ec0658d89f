package net.lannefen.liberanimalium.compat.v21;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Vertex writing through the chained {@code addVertex}/{@code set*} calls; every element is set
 * on each vertex, the order of the calls does not matter to the builder.
 */
public final class VertsImpl {

    private VertsImpl() {}

    /**
     * Scratch for the transformed normal. Vertices are written on the render thread only.
     */
    private static final Vector3f NORMAL = new Vector3f();

    public static void posColor(VertexConsumer vc, Matrix4f matrix, float x, float y, float z,
                                float r, float g, float b, float a) {
        vc.addVertex(matrix, x, y, z).setColor(r, g, b, a);
    }

    public static void posTexColor(VertexConsumer vc, Matrix4f matrix, float x, float y, float z,
                                   float u, float v, float r, float g, float b, float a) {
        vc.addVertex(matrix, x, y, z).setUv(u, v).setColor(r, g, b, a);
    }

    public static void posColorNormal(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                                      float r, float g, float b, float a, float nx, float ny, float nz) {
        vc.addVertex(pose, x, y, z).setColor(r, g, b, a).setNormal(pose, nx, ny, nz);
    }

    public static void entity(VertexConsumer vc, float x, float y, float z, float r, float g, float b, float a,
                              float u, float v, int overlay, int light, float nx, float ny, float nz) {
        vc.addVertex(x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(nx, ny, nz);
    }

    public static void entity(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
                              float r, float g, float b, float a, float u, float v,
                              int overlayU, int overlayV, int lightU, int lightV,
                              float nx, float ny, float nz) {
        // A zero normal stays zero instead of normalising to NaN.
        Vector3f n = normal.transform(nx, ny, nz, NORMAL);
        if (n.lengthSquared() > 0f) n.normalize();
        vc.addVertex(matrix, x, y, z).setColor(r, g, b, a).setUv(u, v).setUv1(overlayU, overlayV)
                .setUv2(lightU, lightV).setNormal(n.x(), n.y(), n.z());
    }

    public static void particle(VertexConsumer vc, float x, float y, float z, float u, float v,
                                float r, float g, float b, float a, int lightU, int lightV) {
        vc.addVertex(x, y, z).setUv(u, v).setColor(r, g, b, a).setUv2(lightU, lightV);
    }
}
