package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;

/**
 * The social book's tuning constants, kept together in one file.
 *
 * @see Knowledge
 */
public final class SocialBookTuning {
    private SocialBookTuning() {}

    /** The cap on a kept recent-memory queue. */
    public static final int RECENT_ROWS = 32;

    public static final int KEPT_ROWS = 100;
    public static final float KEPT_LINE = 0.25f;

    public static final int AWAY_DAYS = 2;
    public static final float AWAY_HALVING = 0.5f;

    public static final float STICKINESS = 0.9f;

    public static final float FAMILIARITY_PER_NOTE = 0.05f;

    public static final float DEFEAT_LIKE_SHARE = 0.5f;

    public static final float KINDNESS_LIKE = 0.08f;

    public static final float KINDNESS_FEAR_SHARE = 0.5f;

    /**
     * A like amount of 0.02 spread over 600 ticks, about 3.3e-5 per tick.
     */
    public static final float FORGIVE_LIKE_PER_TICK = 0.02f / 600f;

    public static final float FEED_FLOOR_SHARE = 0.25f;

    /** One day, in ticks. */
    public static final long DAY_TICKS = 24_000L;
    public static final long HABITUATE_PERIOD_TICKS = 1_200L;

    public static final float DAY_RETENTION = 0.85f;

    public static final float PERMANENT_BAND = 0.5f;

    public static final float FORGET_BELOW = 0.25f;

    public static final float FORGET_FLOOR = 0.05f;

    public static final float KEEP_FAMILIAR = 0.1f;

    public static final float FRIEND_LINE = 0.5f;

    public static final float KIND_ACQUAINTANCES = 3f;

    public static final float PLAYED_LIKE_SHARE = 0.5f;

    /** Damage at which the weapon term of {@link #betrayalCost} reaches its full grade. */
    public static final float GRIEVOUS_DAMAGE = 8f;

    /** The share of max health at which the wound term of {@link #betrayalCost} stops being damped. */
    public static final float GRIEVOUS_COST = 0.25f;

    public static final float HOUSEHOLD_PERIODS_TO_FRIEND = 10f;

    public static final float WILD_KIN_PERIOD_MULTIPLE = 2f;

    public static final float SETTLED_LIKE = 0.2f / 7.5f;

    /** Bond display levels. */
    public static final int BOND_LEVELS = 10;
    public static final int SIDE_LEVEL = 6;
    public static final int GUARD_LEVEL = 6;
    public static final int LOCK_LEVEL = 6;
    public static final float WALK_WARMTH = 3f;

    /** The bond span of one level. */
    public static final float BOND_PER_LEVEL = 1000f / BOND_LEVELS;
    /**
     * Matches the literal 1000 in BOND_PER_LEVEL; changing one without the other shifts
     * bondLevel's bands.
     */
    public static final float BOND_MAX = 1000f;

    public static final float FEELING_WEIGHT = 0.25f;

    public static final float GRUDGE_PAY = 0.25f;

    public static final float GRUDGE_DAY_RETENTION = 0.95f;

    public static final float BOUT_LIKE = 0.08f;

    public static final float HOUSEHOLD_LIKE_PER_PERIOD = 0.05f;

    public static final float PLAY_LIKE_PER_PERIOD = 0.1f;

    /**
     * A betrayal's cost in knowledge units, as a function of the harm done: the larger of a wound term (the share of
     * max health taken, damped while below {@link #GRIEVOUS_COST}) and a weapon term grading raw damage up to
     * {@link #GRIEVOUS_DAMAGE}. With no known max health the cost is full.
     */
    public static float betrayalCost(float damage, float maxHealth) {
        // With no usable max health the wound share can't be formed, so the cost falls back to the
        // full 1.
        if (maxHealth <= 0f) {
            return 1f;
        }
        // The damage share of max health, clamped to 0..1, so overkill counts as 1 and negative
        // damage as 0.
        float burden = Mth.clamp(damage / maxHealth, 0f, 1f);
        // Below GRIEVOUS_COST the share is scaled by share/0.25. For example 4 damage of 20 health
        // gives 0.2 × 0.8 = 0.16; at 0.25 and above it passes through unchanged.
        float predation = burden * Math.min(1f, burden / GRIEVOUS_COST);
        float grievous = Math.min(1f, Math.max(0f, damage) / GRIEVOUS_DAMAGE);
        // Squaring keeps small hits cheap, and the term never exceeds 0.25. For example 8 damage
        // against 100 health gives 0.25, beating the wound term's 0.0256.
        float weapon = grievous * grievous * 0.25f;
        return Math.max(predation, weapon);
    }

    /**
     * The discrete bond rank, from 1 up to {@link #BOND_LEVELS}, so no reading path re-derives the band in its own
     * arithmetic.
     */
    public static int bondLevel(float bondPermille) {
        // Each 100 permille is one level: 0 to 99.9 gives 1, 100 gives 2, 950 gives 10. The cap
        // folds 1000 into 10 rather than 11.
        return Math.min(BOND_LEVELS, 1 + (int) (bondPermille / BOND_PER_LEVEL));
    }
}
