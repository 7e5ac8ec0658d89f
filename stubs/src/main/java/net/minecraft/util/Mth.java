// Stand-in for Minecraft's net.minecraft.util.Mth: only what this project calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;

    private Mth() {}

    /**
     * Exact Math.sin, whereas Minecraft's Mth reads a lookup table, so results can differ
     * slightly.
     */
    public static float sin(double v) { return (float) Math.sin(v); }

    /**
     * Exact Math.cos, whereas Minecraft's Mth reads the same lookup table as sin.
     */
    public static float cos(double v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static long lfloor(double v) { return (long) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double clampedLerp(double a, double b, double t) {
        if (t < 0.0) return a;
        return t > 1.0 ? b : lerp(t, a, b);
    }

    public static float clampedLerp(float a, float b, float t) {
        if (t < 0.0F) return a;
        return t > 1.0F ? b : lerp(t, a, b);
    }

    public static double absMax(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }

    public static float abs(float v) { return Math.abs(v); }

    public static int abs(int v) { return Math.abs(v); }

    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }

    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }

    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }

    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }

    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }

    public static int wrapDegrees(int deg) {
        int r = deg % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static float wrapDegrees(float deg) {
        float r = deg % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }

    public static double wrapDegrees(double deg) {
        double r = deg % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }

    /** Turns {@code current} towards {@code target} by at most {@code maxStep} degrees. */
    public static float rotateIfNecessary(float current, float target, float maxStep) {
        float diff = degreesDifference(current, target);
        float step = clamp(diff, -maxStep, maxStep);
        return target - step;
    }

    public static float approach(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from);
    }

    public static float approachDegrees(float from, float to, float step) {
        return approach(from, from + degreesDifference(from, to), step);
    }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static double lerp2(double tx, double ty, double v00, double v10, double v01, double v11) {
        return lerp(ty, lerp(tx, v00, v10), lerp(tx, v01, v11));
    }

    public static int lerpInt(float t, int a, int b) { return a + floor(t * (b - a)); }

    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static double rotLerp(double t, double a, double b) { return a + t * wrapDegrees(b - a); }

    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }

    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }

    public static double map(double v, double a0, double a1, double b0, double b1) { return lerp(inverseLerp(v, a0, a1), b0, b1); }

    public static float map(float v, float a0, float a1, float b0, float b1) { return lerp(inverseLerp(v, a0, a1), b0, b1); }

    public static double clampedMap(double v, double a0, double a1, double b0, double b1) {
        return clampedLerp(b0, b1, inverseLerp(v, a0, a1));
    }

    /**
     * Plain Math.atan2 here, whereas Minecraft's Mth uses a faster table-based approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static float square(float v) { return v * v; }

    public static double square(double v) { return v * v; }

    public static int square(int v) { return v * v; }

    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }

    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }

    public static float frac(float v) { return v - floor(v); }

    public static double frac(double v) { return v - lfloor(v); }

    public static int sign(double v) { return v == 0.0 ? 0 : (v > 0.0 ? 1 : -1); }

    public static float invSqrt(float v) { return (float) (1.0 / Math.sqrt(v)); }

    public static double invSqrt(double v) { return 1.0 / Math.sqrt(v); }

    public static int randomBetweenInclusive(RandomSource r, int min, int max) { return r.nextInt(max - min + 1) + min; }

    public static float randomBetween(RandomSource r, float min, float max) { return r.nextFloat() * (max - min) + min; }

    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }

    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }

    public static double nextDouble(RandomSource r, double min, double max) { return min >= max ? min : r.nextDouble() * (max - min) + min; }

    public static int murmurHash3Mixer(int h) {
        h ^= h >>> 16;
        h *= -2048144789;
        h ^= h >>> 13;
        h *= -1028477387;
        h ^= h >>> 16;
        return h;
    }

    public static long murmurHash3Mixer(long h) {
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        return h;
    }

    public static int color(float r, float g, float b) {
        return (floor(r * 255.0F) << 16) | (floor(g * 255.0F) << 8) | floor(b * 255.0F);
    }

    public static long getSeed(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }
}
