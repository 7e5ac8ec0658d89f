package net.lannefen.liberanimalium.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lannefen.liberanimalium.compat.v21.VertsImpl;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Single vertices written into a {@link VertexConsumer}, one call per vertex, for the vertex
 * layouts the mod draws with. The version-specific writing lives in {@code v21/VertsImpl}.
 */
public final class Verts {

    private Verts() {}

    /** A position-colour vertex, the position taken through {@code matrix}. */
    public static void posColor(VertexConsumer vc, Matrix4f matrix, float x, float y, float z,
                                float r, float g, float b, float a) {
        VertsImpl.posColor(vc, matrix, x, y, z, r, g, b, a);
    }

    /** A position-texture-colour vertex, the position taken through {@code matrix}. */
    public static void posTexColor(VertexConsumer vc, Matrix4f matrix, float x, float y, float z,
                                   float u, float v, float r, float g, float b, float a) {
        VertsImpl.posTexColor(vc, matrix, x, y, z, u, v, r, g, b, a);
    }

    /** A position-colour-normal vertex (the line layout), position and normal taken through {@code pose}. */
    public static void posColorNormal(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                                      float r, float g, float b, float a, float nx, float ny, float nz) {
        VertsImpl.posColorNormal(vc, pose, x, y, z, r, g, b, a, nx, ny, nz);
    }

    /** An entity vertex whose position and normal are already final. */
    public static void entity(VertexConsumer vc, float x, float y, float z, float r, float g, float b, float a,
                              float u, float v, int overlay, int light, float nx, float ny, float nz) {
        VertsImpl.entity(vc, x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
    }

    /** An entity vertex, the position taken through {@code matrix} and the normal through {@code normal}. */
    public static void entity(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
                              float r, float g, float b, float a, float u, float v, int overlay, int light,
                              float nx, float ny, float nz) {
        VertsImpl.entity(vc, matrix, normal, x, y, z, r, g, b, a, u, v,
                overlay & 0xFFFF, (overlay >> 16) & 0xFFFF, light & 0xFFFF, (light >> 16) & 0xFFFF, nx, ny, nz);
    }

    /** As above, with the overlay and the light given as their two texel coordinates. */
    public static void entity(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
                              float r, float g, float b, float a, float u, float v,
                              int overlayU, int overlayV, int lightU, int lightV,
                              float nx, float ny, float nz) {
        VertsImpl.entity(vc, matrix, normal, x, y, z, r, g, b, a, u, v, overlayU, overlayV, lightU, lightV, nx, ny, nz);
    }

    /** A particle vertex: position, texture, colour and light texel. */
    public static void particle(VertexConsumer vc, float x, float y, float z, float u, float v,
                                float r, float g, float b, float a, int lightU, int lightV) {
        VertsImpl.particle(vc, x, y, z, u, v, r, g, b, a, lightU, lightV);
    }
}
