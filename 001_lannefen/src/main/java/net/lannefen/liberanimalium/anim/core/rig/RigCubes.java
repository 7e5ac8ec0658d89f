package net.lannefen.liberanimalium.anim.core.rig;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cube placement in BLOCK units.
 */
public final class RigCubes {

    private RigCubes() {
    }

    /** the cube's own turn about its pivot: {@code T(+p) · Rz · Ry · Rx · T(-p)}. The pivot is in BLOCK units. */
    public static Matrix4f turn(RigCube cube) {
        float px = cube.pivotX() / 16.0f, py = cube.pivotY() / 16.0f, pz = cube.pivotZ() / 16.0f;
        // The calls compose to T(p)·Rz·Ry·Rx·T(-p); reordering the rotations changes the result
        // whenever more than one angle is non-zero.
        Matrix4f local = new Matrix4f().translate(px, py, pz);
        if (cube.rotZ() != 0) {
            local.rotateZ(cube.rotZ());
        }
        if (cube.rotY() != 0) {
            local.rotateY(cube.rotY());
        }
        if (cube.rotX() != 0) {
            local.rotateX(cube.rotX());
        }
        return local.translate(-px, -py, -pz);
    }

    /**
     * Shared scratch for bounds, so this is not safe across threads.
     */
    private static final Vector3f SCRATCH = new Vector3f();

    /**
     * The cube's turned corners folded into {@code min} and {@code max}.
     */
    public static void bounds(RigCube cube, Vector3f min, Vector3f max) {
        Matrix4f local = turn(cube);
        float[] c = cube.corners();
        // corners is a flat run of x, y, z triples, and a trailing partial triple is skipped. min
        // and max are only folded into, so the caller seeds them.
        for (int v = 0; v + 2 < c.length; v += 3) {
            local.transformPosition(c[v], c[v + 1], c[v + 2], SCRATCH);
            min.min(SCRATCH);
            max.max(SCRATCH);
        }
    }

    /**
     * The mean of the cube's turned corners into {@code dest} — the centre of the corners,
     * NOT of their tight extent. Zero for a cube without corners.
     */
    public static Vector3f centre(RigCube cube, Vector3f dest) {
        dest.zero();
        float[] c = cube.corners();
        // Integer division drops a trailing partial triple here too.
        int vertices = c.length / 3;
        if (vertices == 0) return dest;
        Matrix4f local = turn(cube);
        Vector3f p = new Vector3f();
        for (int v = 0; v < vertices; v++) {
            dest.add(local.transformPosition(c[v * 3], c[v * 3 + 1], c[v * 3 + 2], p));
        }
        return dest.div(vertices);
    }

    /**
     * The far end of {@code bone}'s cube geometry: the pivot mirrored through the volume-weighted
     * mean of its cube centres, in block units. {@code null} for a bone without cubes or when that
     * end falls on the pivot.
     */
    public static Vector3f farEnd(RigBone bone) {
        float cx = 0.0f, cy = 0.0f, cz = 0.0f, weight = 0.0f;
        Vector3f centre = new Vector3f();
        for (RigCube cube : bone.cubes()) {
            // The volume is floored at 0.001, so a flat or zero-size cube still counts with a
            // small weight.
            float volume = (float) Math.max(0.001, (double) cube.sizeX() * cube.sizeY() * cube.sizeZ());
            centre(cube, centre);
            cx += centre.x * volume;
            cy += centre.y * volume;
            cz += centre.z * volume;
            weight += volume;
        }
        // Every cube adds at least 0.001, so the weight is zero only when the bone has no cubes.
        if (weight <= 0.0f) return null;
        // the pivot in block units
        float px = bone.pivotX() / 16.0f, py = bone.pivotY() / 16.0f, pz = bone.pivotZ() / 16.0f;
        // This mirrors the pivot through the weighted mean: far = 2·mean − pivot. Example: pivot
        // (0, 0, 0) and mean (0, 0.5, 0) give (0, 1, 0).
        Vector3f far = new Vector3f(2.0f * cx / weight - px, 2.0f * cy / weight - py, 2.0f * cz / weight - pz);
        // an end collapsed onto the pivot itself orients nothing: no tip
        return far.distanceSquared(px, py, pz) < 1.0e-6f ? null : far;
    }
}
