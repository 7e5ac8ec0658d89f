package net.lannefen.liberanimalium.anim.core.limb;

import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * The stance reads the leg cluster needs from the body it stands under.
 */
public interface Stand {

    /* ─ body world position ─ */
    double x();
    double y();
    double z();

    /** The body's prior-frame height. */
    double yo();

    Vec3 groundOld();

    /* ─ heading ─ */
    float yaw();
    float yawO();

    boolean onGround();

    boolean held(double need);

    double height();
    Ground ground();

    boolean reaches();

    /** The map that carries stored world positions along with the ground. */
    UnaryOperator<Vec3> ride();

    /** The same map for a partial tick. */
    UnaryOperator<Vec3> rideBetween(float partial);

    /** Maps a body-local point to world coordinates. */
    Vec3 toWorld(Vec3 localTouch);

    /** Current body world position. */
    default Vec3 position() {
        // This builds a new Vec3 on each call from three separate reads.
        return new Vec3(x(), y(), z());
    }
}
