package net.lannefen.liberanimalium.ride.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side state for the pose editor's 3D viewport: a virtual camera
 * orbiting the model around its pivot. Not the player's camera — open, turn
 * and zoom freely, close, and the real view is untouched.
 */
public final class PoseView {
    private PoseView() {}

    // Orbit distance bounds, blocks
    private static final float NEAREST = 0.8f;
    private static final float FARTHEST = 16.0f;

    private static boolean active;
    private static float yaw;       // horizontal orbit, degrees
    private static float pitch = 15f;     // vertical orbit, degrees (clamped short of the poles)
    private static float distance = 3.0f;  // eye-to-pivot distance, blocks

    /** Enter the viewport, orbit set relative to the body's yaw. */
    public static void open(float bodyYaw) {
        active = true;
        // The orbit starts a quarter turn from the body's yaw, at a fixed pitch and distance,
        // however the last session ended.
        yaw = bodyYaw + 90f;
        pitch = 15f;
        distance = 3.0f;
    }

    public static void close() { active = false; }
    public static boolean active() { return active; }

    /** Drag-orbit. Pitch is kept short of straight up/down. */
    public static void turn(double dYaw, double dPitch) {
        yaw = Mth.wrapDegrees(yaw + (float) dYaw);
        // Held short of ±90 so cos(pitch) stays non-zero and the orbit's horizontal direction
        // stays defined.
        pitch = Mth.clamp(pitch + (float) dPitch, -89f, 89f);
    }

    /** Wheel zoom, always between the two bounds. */
    public static void zoom(double factor) {
        // Multiplicative: a factor below 1 moves in, above 1 moves out. A zero or negative factor
        // lands on NEAREST.
        distance = Mth.clamp(distance * (float) factor, NEAREST, FARTHEST);
    }

    public static float yaw() { return yaw; }
    public static float pitch() { return pitch; }

    /** Eye position for a pivot: distance along the viewing direction behind it. */
    public static Vec3 eye(Vec3 pivot) {
        double hr = Math.toRadians(yaw);
        double vr = Math.toRadians(pitch);
        // The viewing direction (eye toward pivot); the eye is pulled back along it
        Vec3 back = new Vec3(-Math.sin(hr) * Math.cos(vr), -Math.sin(vr), Math.cos(hr) * Math.cos(vr));
        return pivot.subtract(back.scale(distance));
    }
}
