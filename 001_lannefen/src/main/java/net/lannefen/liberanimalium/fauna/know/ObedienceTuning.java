/*
 * Constants for compliance and order demand, plus held, which returns how strongly a named drive
 * is held back depending on the free flag.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.Set;

public final class ObedienceTuning {

    private ObedienceTuning() {}

    public static final float C_EQ_BASE = 0.15f;
    public static final float C_EQ_STEADINESS_WEIGHT = 0.15f;
    public static final float C_EQ_SYMPATHY_WEIGHT = 0.10f;

    public static final float W_HUNGER = 0.55f;
    public static final float W_FEAR = 0.75f;
    public static final float W_ANGER = 0.50f;
    public static final float W_FATIGUE = 0.25f;
    public static final float W_BOREDOM = 0.15f;

    public static final float LATE_LINE = 0.90f;

    public static final float ABSENCE_TICKS = 12_000.0f;
    public static final double ABSENCE_POWER = 1.5;

    public static final float BASELINE = 0.30f;

    public static final float WORD_FLOOR = 0.60f;

    /**
     * Drive names matched exactly by held. Any name not listed here gives 0 unless it is in
     * QUARREL.
     */
    private static final Set<String> HELD_WHOLE = Set.of(
            "prey", "forage", "play", "pack", "friend", "explore", "wander",
            "noise",
            "beg", "perch", "pilfer", "bring");
    private static final Set<String> HELD_HALF = Set.of("threat", "rest");

    private static final Set<String> QUARREL = Set.of("space");
    private static final float QUARREL_ORDERED = 0.75f;
    private static final float QUARREL_FREE = 0.50f;

    public static float calm(boolean free) {
        return free ? QUARREL_FREE : QUARREL_ORDERED;
    }

    public static float held(String drive, boolean free) {
        // space is held whatever the flag: 0.5 when free and 0.75 otherwise, the same values as
        // calm. When free, every other drive gives 0. When not free, HELD_WHOLE drives give 1,
        // HELD_HALF drives give 0.5 and unlisted ones 0, so held("forage", false) is 1 and
        // held("rest", false) is 0.5.
        if (QUARREL.contains(drive)) return free ? QUARREL_FREE : QUARREL_ORDERED;
        if (free) return 0f;
        if (HELD_WHOLE.contains(drive)) return 1f;
        return HELD_HALF.contains(drive) ? 0.5f : 0f;
    }

    public static final float D_STAY_BASE = 0.10f;
    public static final float D_STAY_THREAT = 0.40f;
    public static final float D_FOLLOW_BASE = 0.10f;
    public static final float D_FOLLOW_DANGER = 0.50f;
    public static final float D_FREE = 0.0f;
}
