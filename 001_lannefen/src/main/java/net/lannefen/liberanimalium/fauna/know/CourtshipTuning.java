/*
 * Holds fixed constants for courtship: likings and familiarities per act, tick counts, counts with
 * spreads, and pairs of low and high bounds. Keeping reads HAD_PAY_RETAIN and KEEP_HALF_LIFE_TICKS
 * to turn a decaying per-act count into a share already had. The other constants are plain values
 * with no logic here.
 */
package net.lannefen.liberanimalium.fauna.know;

/** Shared tunables for courtship: how an animal warms to those who court it. */
public final class CourtshipTuning {
    private CourtshipTuning() {
    }

    public static final float RUNG_RELIEF_FIRST = 0.30f;
    public static final float RUNG_RELIEF_LAST = 0.85f;
    public static final float FAMILIAR_LINE_LO = 0.239f;
    public static final float FAMILIAR_LINE_HI = 1.104f;
    public static final float FAMILIAR_LINE_MIN = 0.3f;
    public static final float FAMILIAR_LINE_MAX = 0.95f;
    public static final float COMFORT_AXES = 3f;
    public static final float FEED_LIKE = 0.05f;
    public static final float LIKE_FAMILIARITY = 0.586f;
    public static final float TOUCH_FAMILIARITY = 0.183f;
    public static final float TAG_FAMILIARITY = 0.228f;
    public static final float SPAR_FAMILIARITY = 0.274f;
    public static final float REST_FAMILIARITY = 0.183f;
    public static final float WALK_FAMILIARITY = 0.228f;
    public static final float HUNT_TOGETHER_LIKE = 0.15f;
    public static final float GIFT_LIKE = 0.16f;
    /**
     * 20 * 60 is 1200 ticks, one minute at Minecraft's 20 ticks per second, the same as
     * MINUTE_TICKS_INT.
     */
    public static final int COMPANY_TICKS = 20 * 60;
    public static final double REST_RING = 8.0;
    /**
     * 5 * 20 is 100 ticks, five seconds.
     */
    public static final int CAREFUL_TICKS = 5 * 20;
    public static final float DEFEND_LIKE = 0.15f;
    public static final float RIDE_PAY = 0.018f;
    public static final float COMPANY_PAY = 0.006f;
    public static final float FREED_LIKE = 0.05f;
    public static final double COMPANY_RING = 16.0;
    public static final float BOND_PER_PAY = 105f;
    /**
     * 5 * 60 * 20 is 6000 ticks, five minutes. Keeping halves a courter's count for an act each
     * time this many ticks pass since that act was last noted, so 3 units noted 12000 ticks ago
     * count as 0.75.
     */
    public static final int KEEP_HALF_LIFE_TICKS = 5 * 60 * 20;
    public static final float HEED_LIKE = 0.12f;
    public static final float PUSH_LIKE = 0.1f;
    public static final float COMPANY_MINUTES_MILD = 15f;
    public static final float COMPANY_MINUTES_ALOOF = 30f;
    public static final float COMPANY_FOLLOW = 2f;
    public static final float KNOWING_PACE = 0.35f;
    /**
     * MINUTE_TICKS and MINUTE_TICKS_INT both hold 1200, one as a float and one as an int. Changing
     * one without the other lets them disagree.
     */
    public static final float MINUTE_TICKS = 1200f;
    public static final int MINUTE_TICKS_INT = 1200;
    public static final float WARM_PER_FAMILIARITY = 0.237f;
    public static final float WEIGHT_LO = 0.4f;
    public static final float WEIGHT_HI = 1.48f;
    public static final float CALM_MANNER = 0.45000002f;
    public static final float ASK_LINE = 0.5f;
    public static final float UNASKED_SHARE = 0.5f;
    public static final float MEAL_FAVOURITE = 1.5f;
    public static final float MEAL_TREAT = 2f;
    /**
     * Keeping.had returns 1 minus this value raised to the count. One unit gives 0.35 and two give
     * about 0.58. A finite count never reaches a share of 1.
     */
    public static final float HAD_PAY_RETAIN = 0.65f;
    public static final float SITTING_WORTH = 0.12f;
    public static final float BLOW_LIKE = 0.03f;
    public static final float SATED_HAD = 0.8f;
    public static final float SATED_CLEAR = 0.35f;
    public static final float SATED_COUNT = 3.74f;
    public static final float HEED_FLOOR = 0.3f;
    public static final float FEAR_DAMP = 0.5f;
    public static final float HAD_ASK_RETAIN = 0.35f;
    public static final int HAD_HALF_LIFE_TICKS = 1200;
    public static final float HUNGER_SHARE = 0.895f;
    public static final float PLAY_ASK = 0.8f;
    public static final float FEAR_MELT = 1f;
    public static final int TOUCHES_TO_INSIST = 3;
    public static final float TOUCH_PRESS = 0.33333334f;
    public static final int VANILLA_USE_DELAY_TICKS = 4;
    public static final int TOUCH_GRACE_TICKS = 12;
    public static final int MOUNT_AFTER_RUNG_TICKS = 20;
    public static final int TAG_CATCHES_MIN = 2;
    public static final int TAG_CATCHES_SPREAD = 2;
    public static final float TAG_AXES = 2f;
    public static final int SPAR_HITS_MIN = 3;
    public static final int SPAR_HITS_SPREAD = 3;
    public static final int BUCKS_MIN = 1;
    public static final int BUCKS_SPREAD = 2;
    public static final float RODEO_AXES = 2f;
    public static final float DESIRE_FLOOR = 0.1f;
    public static final float IDLE_WANT = 0.3f;
    /**
     * 1200 ticks, one minute.
     */
    public static final int ASK_PATIENCE_TICKS = 1200;
    public static final double ASK_TELL_RANGE = 32.0;
    public static final int RUNGS = 16;
}
