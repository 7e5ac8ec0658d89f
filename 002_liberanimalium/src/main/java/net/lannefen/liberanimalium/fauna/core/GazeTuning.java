package net.lannefen.liberanimalium.fauna.core;

/**
 * Gaze's own scalar constants under published names: window length, pick shares, reach, and the
 * seed salts that keep different per-animal streams decorrelated.
 */
public final class GazeTuning {

    /**
     * Shares compound: with a creature visible, about 70% of windows pick it. Of the rest about
     * half glance aside, and the remainder face where the animal is going, or nowhere when idle.
     * Distinct salts keep these draws independent.
     */
    private GazeTuning() {}

    /** Ticks per gaze window. */
    public static final int WINDOW_TICKS = 100;

    /** Probability a window looks at a visible creature when one is known. */
    public static final float CREATURE_SHARE = 0.7f;

    /** Probability a window without a creature pick glances aside from the current heading. */
    public static final float ASIDE_SHARE = 0.5f;

    /** Maximum yaw offset, in degrees, of a glance aside while not going anywhere. */
    public static final float ASIDE_DEG = 120.0f;

    /** Maximum yaw offset, in degrees, of a glance aside while going somewhere. */
    public static final float ASIDE_DEG_WALKING = 25.0f;

    /** Distance of a level gaze point from the eye. */
    public static final double GAZE_REACH = 8.0;

    /** Horizontal distance within which a held point counts as reached. */
    public static final double GAZE_NEAR = 2.0;

    /** Salt mixed into the seed for the per-animal window jitter. */
    public static final long WINDOW_SALT = 3L;

    /** Salt mixed into the seed for the per-creature interest and the glance-aside offset. */
    public static final long PICK_SALT = 7L;

    /** Salt mixed into the seed for the decision to glance aside. */
    public static final long ASIDE_SALT = 11L;
}
