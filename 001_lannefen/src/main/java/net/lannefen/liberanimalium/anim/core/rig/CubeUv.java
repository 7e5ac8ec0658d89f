package net.lannefen.liberanimalium.anim.core.rig;

/**
 * How one {@link RigCube} is textured: a box mapping at a base UV, or an explicit per-face
 * {@link Face} array.
 */
public record CubeUv(boolean box, double u, double v, CubeUv.Face[] faces) {

    /** One face of a per-face cube: drawn flag, top-left UV, UV size, rotation. */
    public record Face(boolean drawn, double u, double v, double width, double height, int rotation) {
    }

    /** The standard box mapping at a base UV — no per-face array. */
    public static CubeUv box(double u, double v) {
        // A box mapping carries null faces, so read faces only when box is false.
        return new CubeUv(true, u, v, null);
    }

    /** A cube carrying its explicit per-face array. */
    public static CubeUv perFace(Face[] faces) {
        // u and v are zero and carry nothing for a per-face cube.
        return new CubeUv(false, 0, 0, faces);
    }
}
