package net.lannefen.liberanimalium.anim.core.rig;

/**
 * One cube of a bone, baked: its pivot (rig units, 16 per block, x mirrored), size (rig units),
 * turn (radians, applied {@code Rz · Ry · Rx} about the pivot), source origin and inflate, its
 * unturned corners in blocks ({@code x, y, z} contiguous) and one quad per face (null where the
 * face is not drawn), face order north, east, south, west, up, down.
 */
public record RigCube(
        float pivotX, float pivotY, float pivotZ,
        float sizeX, float sizeY, float sizeZ,
        float rotX, float rotY, float rotZ,
        float originX, float originY, float originZ,
        float inflate,
        boolean mirror,
        /** how the cube is textured; null for a cube rebuilt from compiled corners */
        CubeUv uv,
        float[] corners,
        RigQuad[] quads) {
}
