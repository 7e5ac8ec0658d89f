package net.lannefen.liberanimalium.body.locomotion;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Quaternion helpers for a body whose up is not the world's up.
 */
public final class SurfaceFrame {
    /**
     * One threshold for angles in radians and for squared lengths alike.
     */
    private static final float SAME = 1.0e-4F;

    private SurfaceFrame() {}

    /**
     * {@code frame} turned until its up meets {@code up}, by at most {@code maxDegrees}. When the
     * two are opposite, the frame's own X axis is used as the turning axis.
     */
    public static Quaternionf turnToward(Quaternionf frame, Vec3 up, float maxDegrees) {
        Vector3f from = frame.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f to = new Vector3f((float) up.x, (float) up.y, (float) up.z).normalize();

        Vector3f axis = from.cross(to, new Vector3f());
        float sine = axis.length();
        float angle = (float) Math.atan2(sine, from.dot(to));
        // Already aligned: a copy is returned, never the caller's frame.
        if (angle < SAME) return new Quaternionf(frame);

        // A near-zero sine with a large angle means opposite ups. The cross product then has no
        // usable direction.
        if (sine < SAME) axis = frame.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        axis.normalize();

        // Radians. For example maxDegrees 5 caps the step near 0.087 while the angle is larger.
        float step = Math.min(angle, maxDegrees * Mth.DEG_TO_RAD);
        // Premultiplied, so the turn is about a world axis and applied after the frame.
        return new Quaternionf().rotationAxis(step, axis.x, axis.y, axis.z).mul(frame).normalize();
    }

    /** {@code frame} turned about its own up by {@code yaw}. */
    public static Quaternionf body(Quaternionf frame, float yaw) {
        // Yaw 180 leaves the frame unturned; yaw 0 gives a half turn.
        return new Quaternionf(frame).rotateY((180.0F - yaw) * Mth.DEG_TO_RAD);
    }

    /** {@link #body} with {@code pitch} applied about the local X axis. */
    public static Quaternionf look(Quaternionf frame, float yaw, float pitch) {
        // Applied after the yaw, so it is about the local X axis. Positive pitch points the nose
        // down.
        return body(frame, yaw).rotateX(-pitch * Mth.DEG_TO_RAD);
    }

    /** The direction the attitude's nose points. */
    public static Vector3f forward(Quaternionf attitude) {
        return attitude.transform(new Vector3f(0.0F, 0.0F, -1.0F));
    }

    /** The attitude's up direction. */
    public static Vector3f up(Quaternionf attitude) {
        return attitude.transform(new Vector3f(0.0F, 1.0F, 0.0F));
    }

    /**
     * The yaw of {@code direction} in degrees; {@code fallback} when it is (nearly) vertical.
     */
    public static float yawOf(Vector3f direction, float fallback) {
        if (direction.x * direction.x + direction.z * direction.z < SAME) return fallback;
        // Direction +Z gives 0 and -X gives 90.
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    public static float pitchOf(Vector3f direction) {
        // Assumes a unit direction. The clamp keeps asin defined for rounding just past 1.
        // Downward directions give positive pitch.
        return (float) Math.toDegrees(Math.asin(Mth.clamp(-direction.y, -1.0F, 1.0F)));
    }

    /** The yaw of {@code direction} in {@code frame}'s local axes. */
    public static float localYaw(Quaternionf frame, Vec3 direction, float fallback) {
        return yawOf(local(frame, direction), fallback);
    }

    public static float localPitch(Quaternionf frame, Vec3 direction) {
        return pitchOf(local(frame, direction));
    }

    /** {@code direction} expressed in the frame's local axes. */
    private static Vector3f local(Quaternionf frame, Vec3 direction) {
        // World to local, the inverse of the frame's rotation.
        return frame.transformInverse(new Vector3f((float) direction.x, (float) direction.y, (float) direction.z));
    }

    /**
     * The frame whose up is {@code up} and whose nose faces {@code forward} projected onto the
     * plane of {@code up}; {@code fallback} when that projection vanishes.
     */
    public static Quaternionf fromAxes(Vector3f up, Vector3f forward, Quaternionf fallback) {
        Vector3f y = new Vector3f(up).normalize();
        // Removes the part of forward along up.
        Vector3f f = new Vector3f(forward).sub(new Vector3f(y).mul(y.dot(forward)));
        if (f.lengthSquared() < SAME) return new Quaternionf(fallback);
        f.normalize();
        // For f = -Z and y = +Y this gives +X, the local right.
        Vector3f x = f.cross(y, new Vector3f());

        // JOML takes these as columns: local X, up and back map to x, y and -f, so local -Z faces
        // forward.
        Matrix3f m = new Matrix3f(
                x.x, x.y, x.z,
                y.x, y.y, y.z,
                -f.x, -f.y, -f.z);
        return new Quaternionf().setFromNormalized(m);
    }

    /**
     * Half the box extent along {@code up}: width for the horizontal share, height for the
     * vertical one.
     */
    public static double standOff(Vector3f up, double width, double height) {
        // Example: up (1,0,0) with width 0.6 gives 0.3; up (0,1,0) with height 2 gives 1.
        return (Math.abs(up.x) + Math.abs(up.z)) * width * 0.5 + Math.abs(up.y) * height * 0.5;
    }

    /**
     * {@code view} rolled about its own forward toward having its up face the sky, by
     * {@code share} of the missing roll, scaled down as the nose turns vertical.
     */
    public static Quaternionf levelled(Quaternionf view, float share) {
        Vector3f nose = forward(view);
        Vector3f up = up(view);

        // world up with the nose component removed: the up the roll aims for
        Vector3f want = new Vector3f(0.0F, 1.0F, 0.0F).sub(new Vector3f(nose).mul(nose.y));
        // This is the cosine of the nose's pitch. It scales the roll down as the nose turns
        // vertical.
        float square = want.length();
        // With the nose nearly vertical there is no roll target, so the view is kept.
        if (square < SAME) return new Quaternionf(view);
        want.div(square);

        // Signed angle from the current up to the wanted up, about the nose.
        float off = (float) Math.atan2(nose.dot(up.cross(want, new Vector3f())), up.dot(want));
        // With a level nose and share 0.5, half the missing roll is applied.
        return new Quaternionf().rotationAxis(off * square * share, nose.x, nose.y, nose.z).mul(view).normalize();
    }

    /**
     * 0 for an up facing the sky, 0.5 on a wall, 1 upside down.
     */
    public static float incline(Vector3f up) {
        // Example: up.y of 1 gives 0, 0 gives 0.5, and -1 gives 1.
        return Mth.clamp((1.0F - up.y) * 0.5F, 0.0F, 1.0F);
    }

    /**
     * Speed share at {@code incline}: blends from 1 to {@code wall} up to 0.5, then from
     * {@code wall} to {@code ceiling}.
     */
    public static float speedShare(float incline, float wall, float ceiling) {
        // Example: incline 0.25 and wall 0.6 give lerp(0.5, 1, 0.6) = 0.8.
        return incline <= 0.5F
                ? Mth.lerp(incline * 2.0F, 1.0F, wall)
                : Mth.lerp(incline * 2.0F - 1.0F, wall, ceiling);
    }
}
