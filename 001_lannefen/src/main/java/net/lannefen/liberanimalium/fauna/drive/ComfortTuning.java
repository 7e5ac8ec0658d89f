package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.core.MindValue;

/**
 * Thresholds, ceilings, bids and timings of the comfort drives, kept in one place.
 */
public final class ComfortTuning {

    /**
     * Bid when a gift is in sight.
     */
    public static final float BRING_FIND_BID = 0.3f;

    public static final float SNIFF_BID = 0.35f;

    /**
     * 60 ticks is three seconds at twenty ticks per second.
     */
    public static final long SNIFF_LOOK_TICKS = 60L;

    /**
     * Bid while carrying a gift.
     */
    public static final float BRING_CARRY_BID = 0.55f;

    public static final float REST_THETA_INACTIVE_LANGUID = 0.2f;

    public static final float REST_THETA_INACTIVE_TIRELESS = 0.35f;

    /**
     * Each languid threshold sits below its tireless one, inactive as well as active.
     */
    public static final float REST_THETA_ACTIVE_LANGUID = 0.90f;

    public static final float REST_THETA_ACTIVE_TIRELESS = 1.0f;

    public static final float REST_DOZE_BID = 0.85f;

    /** How long a body stands at its STAY post before it first dozes. */
    public static final MindValue STAY_DROWSE_TICKS = MindValue.of("comfort.stay_drowse_ticks", 200);

    public static final float REST_WAKE_SHARE = 0.5f;

    public static final float NOISE_SATURATION = 20f;

    public static final float NOISE_CEILING = .2f;

    public static final double NOISE_CLEARED_RANGE = 3.0;

    public static final double NOISE_SEEN_MULTIPLE = 3.0;

    public static final float EXPLORE_BASE = 0.12f;

    public static final float EXPLORE_URGENCY = 1.0f;

    /**
     * Three seconds at twenty ticks per second; the retry below is one second.
     */
    public static final int EXPLORE_PAUSE_TICKS = 60;

    public static final int EXPLORE_RETRY_TICKS = 20;

    public static final float LOAF_CEILING = 0.15f;

    /**
     * The fond threshold sits below the aloof one.
     */
    public static final float LOAF_THETA_FOND = 0.25f;
    public static final float LOAF_THETA_ALOOF = 0.75f;

    private ComfortTuning() {
    }
}
