package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;

/**
 * Tuning values for {@link SocialBook} and the social opinions built on it.
 */
public final class SocialBookTuning {

    /** Most records a book holds before the weakest is crowded out. */
    public static final int CAPACITY = 16;

    /**
     * How much familiarity damps a new note: at full familiarity a note moves the record
     * only a tenth as far as a first meeting does.
     */
    public static final float STICKINESS = 0.9F;

    /**
     * Twenty notes from zero reach full familiarity; at familiarity 0.5, STICKINESS lets 55% of a
     * note through.
     */
    public static final float FAMILIARITY_PER_NOTE = 0.05F;

    public static final float DEFEAT_LIKE_SHARE = 0.5F;

    public static final float KINDNESS_LIKE = 0.08F;
    public static final float KINDNESS_FEAR_SHARE = 0.5F;

    /** Liking regained per tick of forgiveness. */
    public static final float FORGIVE_LIKE_PER_TICK = 3.3333334e-05F;
    /** Share of a feeding's charm banked once liking is full. */
    public static final float FEED_FLOOR_SHARE = 0.25F;

    /** Ticks in a game day; aging runs on whole days. */
    public static final long DAY_TICKS = 24_000L;

    /**
     * 1,200 ticks; at the forgiveness rate this regains 0.04 liking.
     */
    public static final long HABITUATE_PERIOD_TICKS = 50L * 24L;

    /** Share of a shallow feeling that survives one day. */
    public static final float DAY_RETENTION = 0.85F;

    /** Feelings at or above this magnitude do not fade. */
    public static final float PERMANENT_BAND = 0.5F;

    /** Records fainter than this in both liking and fear may be forgotten... */
    public static final float FORGET_BELOW = 0.25F;

    /** ...unless at least this familiar. */
    public static final float KEEP_FAMILIAR = 0.1F;

    public static final float FRIEND_LINE = 0.5F;

    public static final float PLAYED_LIKE_SHARE = 0.5F;
    public static final float GRIEVOUS_DAMAGE = 8.0F;
    public static final float GRIEVOUS_COST = 0.25F;
    public static final float HOUSEHOLD_PERIODS_TO_FRIEND = 10.0F;
    public static final float WILD_KIN_PERIOD_MULTIPLE = 2.0F;
    public static final float SETTLED_LIKE = 0.026666665F;
    public static final float HOUSEHOLD_LIKE_PER_PERIOD = 0.05F;
    public static final float PLAY_LIKE_PER_PERIOD = 0.1F;

    private SocialBookTuning() {}

    /** Liking lost to one wound: the larger of a share-of-health term and a raw-damage term.
     *  A beast without health pays the full cost. */
    public static float betrayalCost(float amount, float maxHealth) {
        // A non-positive maximum health would break the ratio, so it is charged the full cost.
        if (maxHealth <= 0.0F) return 1.0F;
        // Negative damage costs nothing.
        float wound = Mth.clamp(amount / maxHealth, 0.0F, 1.0F);
        // Below a quarter of health the cost falls off quadratically.
        float woundTerm = wound * Math.min(1.0F, wound / 0.25F);
        // Raw damage up to GRIEVOUS_DAMAGE, squared, capped at GRIEVOUS_COST.
        float grade = Math.min(1.0F, Math.max(0.0F, amount) / GRIEVOUS_DAMAGE);
        // 4 damage is grade 0.5 and weapon term 0.0625; 8 or more damage gives the full 0.25.
        float weaponTerm = grade * grade * GRIEVOUS_COST;
        // 4 damage against 20 health: wound 0.2, wound term 0.16, cost 0.16. 8 damage against 100
        // health: wound term ≈ 0.026, weapon term 0.25, cost 0.25.
        return Math.max(woundTerm, weaponTerm);
    }
}
