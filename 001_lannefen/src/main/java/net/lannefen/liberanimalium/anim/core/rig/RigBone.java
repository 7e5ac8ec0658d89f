package net.lannefen.liberanimalium.anim.core.rig;

import java.util.List;

/**
 * One bone of a compiled rig, immutable.
 */
public record RigBone(

        int index,

        /** the bone's name */
        String name,

        /** the parent's index, or negative when this is a root */
        int parent,

        /** the pivot, in rig units (16 per block) */
        float pivotX, float pivotY, float pivotZ,

        /** the rest rotation, in radians: where a {@link Pose} starts at rest */
        float restX, float restY, float restZ,

        /** the cubes of this bone */
        List<RigCube> cubes,

        /** the children's indices */
        int[] children,

        boolean helper
) {
}
