/*
 * Holds fixed constants for how readily an animal yields, tolerates, fights and habituates. The
 * class has no logic and cannot be instantiated.
 */
package net.lannefen.liberanimalium.fauna.know;

/**
 * Shared tunables for an animal's willingness to yield.
 */
public final class BendTuning {
    private BendTuning() {
    }

    /**
     * Compliance.ceiling divides estrangement by this span and clamps the result to one. So
     * estrangement 0.25 halves the ceiling, and 0.5 or more drives it to zero.
     */
    public static final float TOLERANCE_SPAN = 0.50f;
    public static final float TOLERANCE_PACK_MAX = 0.80f;
    public static final float HABITUATION_FLOOR_SHARE = 0.50f;
    public static final float BEFRIEND_SLACK = 0.10f;
    public static final float AGGRESSION_SLOWS_WARMTH = 0.50f;

    public static final float FIGHT_LINE = 0.50f;
    public static final float FIGHT_BAND = 0.10f;
    public static final float CORNERED_RELIEF = 0.20f;
    public static final float CORNERED_LINE = 0.40f;
    public static final float HABITUATION_PER_THINK = 0.0008f;
    public static final float KINDNESS_RELIEF = 0.02f;
    public static final float PACK_LINE_FLOOR = 0.20f;
    /** How many individuals one mind keeps in memory. */
    public static final int REMEMBERED_INDIVIDUALS = 16;
    public static final float DEFEND_FLOOR = 0.40f;
}
