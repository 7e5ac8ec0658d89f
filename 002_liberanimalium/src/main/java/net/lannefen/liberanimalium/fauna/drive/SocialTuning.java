package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.know.Territory;
import net.minecraft.util.Mth;

/**
 * Tuning values and shared curves for the social drives: rivalry, space, play,
 * sparring and company.
 */
public final class SocialTuning {

    private SocialTuning() {
    }

    /**
     * The territory radius: the species' base scaled from 0.75 to 1.25 by dominance.
     */
    public static float territoryRadius(float speciesBase, float dominance) {
        // Dominance 0 gives 0.75 of the base, 0.5 gives the base itself and 1 gives 1.25.
        // Dominance outside 0..1 is clamped.
        float scale = Mth.lerp(Mth.clamp(dominance, 0.0F, 1.0F), 0.75F, 1.25F);
        // A negative base yields radius 0. For example, base 16 at dominance 1 gives 20.
        return Math.max(0.0F, speciesBase) * scale;
    }

    /** The home advantage at a distance from home. */
    public static float gradient(double distance, float radius) {
        return Territory.homeAdvantage(distance, radius);
    }

    /**
     * The threshold by aggression at which a creature advances to fight.
     */
    public static float fightLine(float aggression) {
        return BidShape.threshold(aggression, FIGHT_GRADIENT_KEEN, FIGHT_GRADIENT_RELUCTANT);
    }

    /**
     * The threshold at which a creature postures: a share of {@link #fightLine}.
     */
    public static float postureLine(float aggression) {
        // Always half the fight line, so with a positive fight line posturing starts at a lower
        // press than fighting.
        return fightLine(aggression) * SocialTuning.POSTURE_SHARE;
    }

    /** The farthest standoff the posture reaches for. */
    public static double postureStandoff() {
        return 6.0;
    }

    /**
     * A composite of dominance, size and condition.
     */
    public static float dominanceScore(float dominance, float sizeRatio, float healthFraction) {
        // A size ratio of 1 maps to 0.5, a ratio of 2 or more to 1, and 0 or less to 0.
        float size = Mth.clamp((sizeRatio - 1.0F) * 0.5F + 0.5F, 0.0F, 1.0F);
        // The three weights sum to about one and every input is clamped, so the score stays within
        // 0..1. For example, dominance 0.5, ratio 1.5 and full health give 0.25 + 0.225 + 0.2 =
        // 0.675.
        return DOMINANCE_WEIGHT * Mth.clamp(dominance, 0.0F, 1.0F)
                + SocialTuning.SIZE_WEIGHT * size
                + SocialTuning.CONDITION_WEIGHT * Mth.clamp(healthFraction, 0.0F, 1.0F);
    }

    /**
     * How many blocks away the loser withdraws.
     */
    public static double withdrawDistance() {
        return 48.0;
    }

    public static final float INVITE_URGENCY = 1.0F;

    public static final float CHASE_URGENCY = 1.0F;

    public static final float FLEE_SHARE = 1.0F;

    public static final float PACK_THETA_KEEN = 0.25F;

    public static final float PACK_THETA_RELUCTANT = 0.75F;

    public static final float COMPANY_URGENCY = 1.0F;

    // ======================================================================
    // Engagement.
    // ======================================================================

    public static final double INVITE_RANGE = 16.0;

    public static final double INVITE_NEAR_MULTIPLE = 1.25;

    public static final double INVITE_FAR_MULTIPLE = 2.5;

    public static final double TAG_REARM_MULTIPLE = 3.75;

    public static final double TAG_REACH = 1.25;

    public static final int INVITE_DWELL_TICKS = 60;

    public static final int MAX_INVITE_TICKS = 240;

    public static final int MAX_BOUT_TICKS = 300;

    public static final int TAG_IDLE_TICKS = 240;

    public static final int TAG_TEASE_HOPS = 2;

    public static final int TAG_TEASE_PAUSE_TICKS = 20;

    public static final int MIN_ROUNDS = 2;

    public static final int ROUND_SPREAD = 1;

    /** The shortest play cooldown, for the keenest players. */
    public static final long PLAYED_COOLDOWN_KEEN = 4 * 60 * 20L;

    /** The longest play cooldown, for the most reluctant players. */
    public static final long PLAYED_COOLDOWN_RELUCTANT = 40 * 60 * 20L;

    public static final float CONTEST_URGENCY = 1.0F;

    public static final float BACKDOWN_GAP = 0.35F;

    // ======================================================================
    // Duel.
    // ======================================================================

    public static final float DUEL_JITTER = 0.05F;

    public static final float YIELD_HP_TIMID = 0.65F;

    public static final float YIELD_HP_BOLD = 0.50F;

    public static final float DOM_YIELD_BONUS = 0.10F;

    public static final float ALOOF_LINE = 0.5f;

    public static final int DISPLAY_DWELL_TICKS = 60;

    /**
     * 6000 ticks is five minutes at 20 ticks a second; MAX_DUEL_TICKS uses the same span.
     */
    public static final int DISPLAY_CRY_REST_TICKS = 6000;

    public static final int MAX_DUEL_TICKS = 6000;

    public static final int CONCEDE_GRACE_TICKS = 40;

    // ======================================================================
    // Memory.
    // ======================================================================

    public static final long SETTLED_COOLDOWN_TICKS = 1200L;

    /** How long a settled dispute is remembered. */
    public static final long SETTLED_KEEP_TICKS =
            Math.max(SETTLED_COOLDOWN_TICKS, 48000L) + 2 * 4L;

    /**
     * 12000 ticks is ten minutes at 20 ticks a second.
     */
    public static final long SESSION_STALE_TICKS = 12000L;

    public static final double HOLD_NEAR = 4.0;

    public static final double HOLD_FAR = 8.0;

    /** Weight of dominance in {@link #dominanceScore}. */
    public static final float DOMINANCE_WEIGHT = 0.5F;

    /** Weight of size in {@link #dominanceScore}. */
    public static final float SIZE_WEIGHT = 0.3F;

    /** Weight of condition in {@link #dominanceScore}. */
    public static final float CONDITION_WEIGHT = 0.19999999F;

    public static final float NEUTRAL_DOMINANCE = 0.5F;

    /**
     * Also used by SparDrive as the spread around INVITE_RANGE.
     */
    public static final float TERRITORY_RADIUS_SPREAD = 0.25F;

    /**
     * RivalDrive.threshold picks between this and RIVAL_THETA_RELUCTANT by aggression.
     */
    public static final float RIVAL_THETA_KEEN = 0.2F;

    public static final float RIVAL_THETA_RELUCTANT = 0.7F;

    public static final float FIGHT_GRADIENT_RELUCTANT = 0.75F;

    public static final float FIGHT_GRADIENT_KEEN = 0.25F;

    /** The share of {@link #fightLine} at which a creature postures. */
    public static final float POSTURE_SHARE = 0.5F;

    public static final double POSTURE_STANDOFF_MULTIPLE = 2.0;

    // ======================================================================
    // Play.
    // ======================================================================

    public static final float PLAY_THETA_KEEN = 0.25F;

    public static final float PLAY_THETA_RELUCTANT = 0.75F;

    public static final float PLAY_ENERGY_SHARE = 0.35F;

    public static final float BORED_THETA_KEEN = 0.3F;

    public static final float BORED_THETA_RELUCTANT = 1.5F;

    public static final float SPACE_THETA_KEEN = 0.1F;

    public static final float SPACE_THETA_RELUCTANT = 0.8F;

    public static final float BEG_WILD_CEILING = 0.15F;

    public static final float BEG_BONDED_CEILING = 0.35F;

    public static final float PERCH_HOLD = 0.1F;

    public static final float ASKED_BID = 0.35F;

    // ======================================================================
    // Spar.
    // ======================================================================

    public static final int SPAR_IDLE_TICKS = 240;

    public static final int SPAR_DISPLAY_TICKS = 200;

    public static final int SPAR_MAX_TICKS = 1200;

    public static final long SPAR_COOLDOWN_TICKS = 600L;

    /**
     * The play cooldown, from the reluctant length down to the keen one as appetite rises.
     */
    public static long playedCooldownTicks(float appetite) {
        // Appetite 1 gives 4800 ticks (4 minutes at 20 ticks a second) and appetite 0 gives 48000.
        // Appetite 0.5 gives 26400. Appetite outside 0..1 is clamped.
        return (long) Mth.lerp(Mth.clamp(appetite, 0.0F, 1.0F), PLAYED_COOLDOWN_RELUCTANT, PLAYED_COOLDOWN_KEEN);
    }

    /**
     * How strongly a creature reacts to being crowded: aggression damped by sympathy.
     */
    public static float crowdResponse(float aggression, float sympathy) {
        // Clamped inputs keep the product in 0..1. For example, aggression 0.8 with sympathy 0.5
        // gives 0.4, and full sympathy gives 0 whatever the aggression.
        return Mth.clamp(Mth.clamp(aggression, 0.0F, 1.0F) * (1.0F - Mth.clamp(sympathy, 0.0F, 1.0F)), 0.0F, 1.0F);
    }

    /**
     * The space threshold, from {@link #SPACE_THETA_KEEN} to {@link #SPACE_THETA_RELUCTANT}
     * by {@link #crowdResponse}.
     */
    public static float spaceThreshold(float aggression, float sympathy) {
        return BidShape.threshold(crowdResponse(aggression, sympathy), SPACE_THETA_KEEN, SPACE_THETA_RELUCTANT);
    }

}
