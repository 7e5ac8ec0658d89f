package net.lannefen.liberanimalium.anim.core.rig;

/**
 * One rendered face: its corners, their UVs and the face normal.
 */
public record RigQuad(

        /** the corners, each {@code x, y, z} contiguous */
        float[] positions,

        /** the UVs, each {@code u, v} contiguous */
        float[] uvs,

        /** the face normal */
        float normalX, float normalY, float normalZ) {
}
