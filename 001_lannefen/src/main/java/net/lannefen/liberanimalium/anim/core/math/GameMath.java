package net.lannefen.liberanimalium.anim.core.math;

/** Small scalar helpers the world and rig code share. */
public final class GameMath {

    private GameMath() {}

    /** The largest integer not above {@code v}. */
    public static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    public static int floor(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** The smallest integer not below {@code v}. */
    public static int ceil(double v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    public static int ceil(float v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public static int clamp(int v, int lo, int hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    public static double lerp(double t, double from, double to) {
        return from + t * (to - from);
    }

    public static float lerp(float t, float from, float to) {
        return from + t * (to - from);
    }

    /** Degrees wrapped into [-180, 180). */
    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    /** Degrees from {@code from} toward {@code to} by {@code t}, the short way round. */
    public static float rotLerp(float t, float from, float to) {
        return from + t * wrapDegrees(to - from);
    }

    /** {@code v} scaled to unit length; zero stays zero. */
    public static Vec3 normalize(Vec3 v) {
        return v.normalize();
    }

    /** The vector {@code (x, y, z)} scaled to unit length; zero stays zero. */
    public static Vec3 normalize(double x, double y, double z) {
        return new Vec3(x, y, z).normalize();
    }
}
