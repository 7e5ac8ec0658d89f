/*
 * Gathers the fixed distances, tick counts, angles and ratios read by the maneuver code, together
 * with a few formulas that turn a trait into a value. Each formula clamps its trait to 0..1 and
 * then uses Mth.lerp to interpolate from the first bound to the second. Where the second bound is
 * smaller, the result falls as the trait rises.
 */
package net.lannefen.liberanimalium.fauna.maneuver;

import net.minecraft.util.Mth;

public final class ManeuverTuning {

    private ManeuverTuning() {
    }

    public static final double ABSORB_EPS_SQ = 1.00;
    public static final int BLOCKED_TOLERANCE_TICKS = 20;
    public static final double FLIGHT_CLEARANCE = 4.0;
    public static final double ARRIVAL_SLACK = 1.5;
    public static final double ARRIVAL_BODIES = 1.5;
    public static final double REAIM = 2.00;
    public static final double TICKS_PER_BLOCK = 3.00;
    public static final int MAX_LEAD_TICKS = 20;
    public static final double ABORT_TICKS_PER_BLOCK = 6.00;
    public static final double PROGRESS_EPS = 0.35;
    public static final int MIN_BEAT_TICKS = 10;
    /**
     * ManeuverRunner skips premise checks for this many ticks after a maneuver starts.
     */
    public static final int PREMISE_GRACE_TICKS = 10;
    public static final int AIR_BEATS_BEFORE_LANDING = 4;
    /**
     * An airborne success after at least this many quiet ticks counts as a failure in
     * ManeuverRunner.
     */
    public static final int AIR_QUIET_TICKS = 160;
    public static final double ARC_LEG_DEGREES = 45.0;
    public static final double ARC_LEG_SPREAD = 30.0;
    public static final double ARC_RECENTRE = 2.50;
    public static final double ARC_RADIUS_EASE = 0.35;
    public static final double ARC_OPEN_EASE = 1.00;
    public static final double COMMITTED_CLOSURE = 0.45;
    public static final int FLANK_SAMPLES = 4;
    public static final double FLANK_SPREAD_DEGREES = 60.0;
    public static final double FLANK_REAIM_DEGREES = 35.0;
    public static final double FLANK_BEHIND_DOT = -0.15;
    public static final double WITHDRAW_SPREAD_DEGREES = 30.0;
    public static final int WITHDRAW_SAMPLES = 4;
    public static final double WITHDRAW_HOP_MAX = 16.0;
    public static final float BACK_OFF_RUN_FEAR = 0.5F;
    public static final float BACK_OFF_PACE = 0.5F;
    /**
     * Added to the working ring and back-off depth to give the distance within which a fighting
     * animal may still withdraw.
     */
    public static final double WITHDRAW_RELEASE_SLACK = 1.5;
    public static final float CREEP_PACE = 0.35F;
    public static final double COVER_BAND_SLACK = 3.0;
    public static final int COVER_SAMPLES = 8;
    public static final double SPRING_MARGIN = 3.0;
    /**
     * The spring reach is this many body widths, with a floor of 1.0.
     */
    public static final double SPRING_BODIES = 1.5;
    public static final double SPRING_SCALE = 1.0;
    public static final double CREEP_ARRIVE_OF_UNSCALED_SPRING = 0.8;
    public static final double CREEP_ARRIVE_SHARE = 0.8;
    public static final double COVER_VANTAGE_MULTIPLE = 2.0;
    public static final double ARC_RETREAT_OPENING_THRESHOLD = 0.35;
    public static final double ARC_RETREAT_DISTANCE_EXTRA = 3.0;
    public static final double SPRING_MARGIN_MIN = 2.0;
    public static final double SPRING_MARGIN_MAX = 4.0;
    public static final double WITHDRAW_HOP_MIN = 10.0;
    public static final double WITHDRAW_HOP_MAX_CAP = 22.0;
    public static final int MIN_BEAT_TICKS_FAST = 7;
    public static final int MIN_BEAT_TICKS_SLOW = 13;
    public static final double ARC_RETREAT_OPENING_MIN = 0.45;
    public static final double ARC_RETREAT_OPENING_MAX = 0.25;
    public static final double ARC_RETREAT_DISTANCE_EXTRA_MIN = 4.5;
    public static final double ARC_RETREAT_DISTANCE_EXTRA_MAX = 1.5;
    /**
     * For a streaming or unarmed flier, the maximum band is divided by √2 to set the pass
     * standoff.
     */
    public static final double STREAM_PASS_SLANT = Math.sqrt(2.0);

    /**
     * Fear is clamped to 0..1 and scaled to 0..24, so fear 0.5 gives 12.
     */
    public static double backOffDepth(float fear) {
        return Mth.clamp(fear, 0f, 1f) * 24.0F;
    }

    /**
     * Aggression 0 gives 2 and aggression 1 gives 4, so 0.5 gives 3.
     */
    public static double springMargin(float aggression) {
        return Mth.lerp(Mth.clamp(aggression, 0f, 1f), SPRING_MARGIN_MIN, SPRING_MARGIN_MAX);
    }

    /**
     * Nervousness 0 gives 10 and nervousness 1 gives 22, so 0.5 gives 16.
     */
    public static double withdrawHopMax(float nervousness) {
        return Mth.lerp(Mth.clamp(nervousness, 0f, 1f), WITHDRAW_HOP_MIN, WITHDRAW_HOP_MAX_CAP);
    }

    /**
     * The energy is inverted, so more energy means shorter beats: energy 1 gives 7 ticks, energy 0
     * gives 13, and energy 0.5 gives 10 after rounding.
     */
    public static int dwellTicks(float energy) {
        return Math.round(Mth.lerp(1f - Mth.clamp(energy, 0f, 1f), MIN_BEAT_TICKS_FAST, MIN_BEAT_TICKS_SLOW));
    }

    /**
     * Falls as aggression rises: 0 gives 0.45, 1 gives 0.25, and 0.5 gives 0.35.
     */
    public static double arcRetreatOpeningThreshold(float aggression) {
        return Mth.lerp(Mth.clamp(aggression, 0f, 1f), ARC_RETREAT_OPENING_MIN, ARC_RETREAT_OPENING_MAX);
    }

    /**
     * Falls as aggression rises: 0 gives 4.5, 1 gives 1.5, and 0.5 gives 3.0.
     */
    public static double arcRetreatDistanceExtra(float aggression) {
        return Mth.lerp(Mth.clamp(aggression, 0f, 1f), ARC_RETREAT_DISTANCE_EXTRA_MIN, ARC_RETREAT_DISTANCE_EXTRA_MAX);
    }
}
