package net.lannefen.liberanimalium.anim.core.rig;

/**
 * A NAMED ATTACH POINT on one bone: a position and a rotation quaternion.
 */
public record RigSocket(

        /** the socket's name. */
        String name,

        /** a hash of the socket's name. */
        long hash,

        /** the owning bone's index. */
        int bone,

        /** the attach position. */
        float positionX, float positionY, float positionZ,

        /** the attach rotation as a quaternion. */
        float rotationX, float rotationY, float rotationZ, float rotationW) {}
