package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.core.MindValue;
import net.minecraft.util.Mth;

/**
 * The shapes a drive's bid is made from. A need is felt against a threshold {@code θ} as a
 * response-threshold curve {@code s^n / (s^n + θ^n)}: half felt at {@code θ}, rising toward 1
 * above it. Ordinary needs use n = 2; urgent ones (fear, being stuck) n = 4, which stays low
 * longer and then switches sharply.
 */
public final class BidShape {

    private BidShape() {}

    /**
     * A threshold placed by a 0..1 input: {@code keen} at input 1, {@code reluctant} at input 0,
     * linear between. The input is clamped.
     */
    public static float threshold(float input, float keen, float reluctant) {
        return Mth.lerp(clamp01(input), reluctant, keen);
    }

    /** As {@link #threshold(float, float, float)}, with the reluctant end read from the sheet. */
    public static float threshold(float input, float keen, MindValue reluctant) {
        return threshold(input, keen, reluctant.f());
    }

    /** The need felt against {@code theta}: {@code s² / (s² + θ²)}; nothing at or below zero. */
    public static float felt(float need, float theta) {
        return hill(need, theta, 2);
    }

    /** The urgent curve: {@code s⁴ / (s⁴ + θ⁴)}. */
    public static float feltUrgent(float need, float theta) {
        return hill(need, theta, 4);
    }

    /** As {@link #felt}, scaled to stay under {@code ceiling}: a low-ranking comfort bid. */
    public static float feltUnder(float need, float theta, float ceiling) {
        return ceiling * felt(need, theta);
    }

    /**
     * How far past {@code near} a distance lies, toward {@code far}: 0 within near, 1 at or past
     * far, linear between.
     */
    public static float beyond(double distance, double near, double far) {
        if (distance <= near) return 0f;
        if (far <= near || distance >= far) return 1f;
        return (float) ((distance - near) / (far - near));
    }

    /**
     * A cue's gate on a bid: nothing without the cue, fully open at a full cue. A stronger need
     * opens it wider for a weak cue ({@code cue^(1 - need/2)}).
     */
    public static float gate(float cue, float need) {
        float c = clamp01(cue);
        if (c <= 0f) return 0f;
        return (float) Math.pow(c, 1.0 - 0.5 * clamp01(need));
    }

    private static float hill(float need, float theta, int n) {
        if (!(need > 0f)) return 0f;
        if (theta <= 0f) return 1f;
        double s = Math.pow(need, n);
        return (float) (s / (s + Math.pow(theta, n)));
    }

    private static float clamp01(float v) {
        if (Float.isNaN(v)) return 0f;
        return Mth.clamp(v, 0f, 1f);
    }
}
