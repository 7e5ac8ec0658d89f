/*
 * Holds fixed constants for perception, alarm and anger decay, marks, territory and courage, plus
 * three helpers that scale decay by a trait. alarmRetentionPerTick and angerRetentionPerTick turn
 * a half-life in ticks into a factor applied once per tick, so applying it for one half-life of
 * ticks halves the value.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;

/** Shared tunables for what an animal knows of its surroundings. */
public final class KnowTuning {

    private KnowTuning() {
    }

    public static final int FIND_FAST_WINDOW_TICKS = 80;
    public static final float FIND_TAU_TICKS = 40f;
    /**
     * DriftEstimator never projects a velocity more than this many ticks ahead, however long the
     * thing has gone unseen.
     */
    public static final long PREDICT_CAP_TICKS = 40L;
    public static final float SEARCH_FAIL_FACTOR = 0.25f;
    public static final float SEARCH_REACH_BODIES = 2f;
    public static final float NOISE_FIND_CEILING = 0.8f;
    public static final float ROAR_PRESS = 0.6666667f;
    // --- group alarm ---
    public static final float ALARM_PER_CREATURE = 1.0f;
    public static final float ALARM_FIND_EXPONENT = 0.75f;
    public static final int ALARM_HALF_LIFE_TICKS = 400;
    public static final double ALARM_HALF_LIFE_SPREAD = 0.4;
    public static final int ANGER_HALF_LIFE_TICKS = 6000;
    public static final float TRAPPED_RISE_PER_TICK = 0.00041666668f;
    public static final float TRAPPED_SOUR_PER_TICK = 8.333333e-05f;
    public static final float MEMORY_OF_FAMILIAR = 9f;
    /**
     * 30 * 20 is 600 ticks, thirty seconds.
     */
    public static final int URGED_TICKS = 30 * 20;
    public static final double WALKING_PACE = 0.05;
    public static final float CORNERED_TURN = 0.05f;
    public static final float STANDING_LINE = 0.005f;
    public static final int SETTLE_IN_TICKS = 100;
    public static final float SURPRISE_ANGER = 0.5f;
    public static final float STARTLE_RING = 8f;

    // --- marks ---
    public static final double MARK_RADIUS = 6.0;
    public static final double MARK_MERGE_RADIUS = 3.0;
    public static final int MARK_LIFETIME_TICKS = 6000;
    public static final int MARK_CAPACITY = 8;
    public static final float MARK_PATH_COST = 8f;
    public static final float MARK_UNREACHABLE = 0.5f;
    public static final long FENCE_LIFETIME_TICKS = 3_000L;
    public static final double FENCE_MARGIN = 6.0;
    public static final int NOISE_QUIET_TICKS = 5 * 20;
    public static final float NOISE_DECAY_PER_TICK = 0.025f;

    // --- territory ---
    public static final float TERRITORY_MIN_RADIUS = 16f;
    public static final float TERRITORY_MAX_RADIUS = 64f;
    public static final float TERRITORY_DRIFT_EMA = 0.05f;
    public static final long EXILE_MIN_TICKS = 72000L;
    public static final long EXILE_MAX_TICKS = 168000L;
    public static final float FRESH_GROUND_CORE_MIN = 0.2f;
    public static final double TERRITORY_INWARD_BIAS_THRESHOLD = 0.7;
    public static final float OFFER_SHADE_MAX = 0.9f;
    public static final int GROUND_PROBE_PERIOD = 100;
    public static final int GROUND_SCAN_STEP = 2;
    public static final int GROUND_CANDIDATE_CAP = 24;
    public static final float SHELTER_MIN_SCORE = 1.5f;
    public static final double SHELTER_SEARCH_SHARE = 0.5;
    public static final int BED_SEARCH_PERIOD = 400;
    public static final double VOUCH_RADIUS = 6.0;
    public static final float VOUCH_MAX = 0.9f;
    public static final int CHEST_HALF_LIFE_TICKS = 1200;
    public static final int CHEST_FORGET_TICKS = 24000;
    public static final int CHESTS_KEPT = 4;
    public static final int PERCH_INVITE_TICKS = 200;
    public static final double HERD_WALK = 0.05;

    // --- courage ---
    public static final double COURAGE_RANGE = 16.0;
    /**
     * Courage.lift is this value times sympathy times kin / (kin + COURAGE_HALF_KIN). With
     * sympathy 1 and two kin it gives 0.6 * 2 / 4 = 0.3, and it approaches 0.6 as kin grows.
     */
    public static final float COURAGE_LIFT = 0.6f;
    /**
     * The kin count at which the lift reaches half its maximum.
     */
    public static final float COURAGE_HALF_KIN = 2f;
    /**
     * Courage.calm returns 1 plus this value times the lift. A lift of 0.3 gives 1.48, and
     * negative lifts are treated as zero.
     */
    public static final float COURAGE_CALM = 1.6f;

    /** Per-tick alarm retention; nervier minds hold alarm longer. */
    public static double alarmRetentionPerTick(float nervousness) {
        // Nervousness is clamped to 0..1, so the half-life runs from 400 * 0.6 = 240 ticks up to
        // 400 * 1.4 = 560 ticks. Nervousness 0.5 gives exactly 400.
        double halfLife = ALARM_HALF_LIFE_TICKS * Mth.lerp(Mth.clamp(nervousness, 0f, 1f), 0.6, 1.4);
        // A 400-tick half-life gives about 0.99827 per tick, which multiplied 400 times yields
        // 0.5.
        return Math.pow(0.5, 1.0 / halfLife);
    }

    /** A gain from 0.6 to 1.4 across the trait's range. */
    public static float nerveGain(float nervousness) {
        // Out-of-range traits are clamped first, so the gain always stays within 0.6 to 1.4.
        return Mth.lerp(Mth.clamp(nervousness, 0f, 1f), 0.6f, 1.4f);
    }

    /** Per-tick anger retention; more aggressive minds hold anger longer. */
    public static double angerRetentionPerTick(float aggression) {
        // The anger half-life spans 6000 * 0.6 = 3600 ticks up to 6000 * 1.4 = 8400 ticks.
        return Math.pow(0.5, 1.0 / (ANGER_HALF_LIFE_TICKS * nerveGain(aggression)));
    }

}
