package net.lannefen.liberanimalium.fauna.maneuver;

import net.minecraft.util.Mth;

/**
 * Numbers the combat-manoeuvre layer decides with, plus the trait-folded forms of the few that read a personality trait.
 */
public final class ManeuverTuning {

    // ---- engage pass ----

    /** Squared distance under which a point counts as already reached. */
    public static final double ABSORB_EPS_SQ = 1.0;

    /** Ticks a leg may stay blocked before it counts as stuck. */
    public static final int BLOCKED_TOLERANCE_TICKS = 20;

    /** Air-gap above the terrain that counts as flight. */
    public static final double FLIGHT_CLEARANCE = 4.0;

    /** Reach, beyond the resolved strike range, inside which a target counts as converged. */
    public static final double ARRIVAL_SLACK = 1.5;

    /** The same reach in bodies, so it grows with the footprint. */
    public static final double ARRIVAL_BODIES = 1.5;

    /** Distance between a recomputed aim and the current one before the approach bends toward it. */
    public static final double REAIM = 2.0;

    /** Ticks to lead a moving quarry per block between chaser and quarry. */
    public static final double TICKS_PER_BLOCK = 3.0;

    /** Hard cap on the lead. */
    public static final int MAX_LEAD_TICKS = 20;

    // ---- progress ----

    /** Ticks allowed per block of distance before a chase that is not closing is abandoned. */
    public static final double ABORT_TICKS_PER_BLOCK = 6.0;

    /** Tolerance on the closing rate. */
    public static final double PROGRESS_EPS = 0.35;

    // ---- preamble timing ----

    /** Ticks a preamble motion holds at least before it moves on. */
    public static final int MIN_BEAT_TICKS = 10;

    /** Ticks the first postures of a preamble hold before a premise is required. */
    public static final int PREMISE_GRACE_TICKS = 10;

    // ---- aerial ----

    /** Beats spent aloft before landing. */
    public static final int AIR_BEATS_BEFORE_LANDING = 4;

    /** Quiet ticks aloft. */
    public static final int AIR_QUIET_TICKS = 160;

    // ---- committed arc ----

    /** Bearing swing of one arc leg, in degrees. */
    public static final double ARC_LEG_DEGREES = 45.0;

    /** Spread around the arc leg bearing, in degrees. */
    public static final double ARC_LEG_SPREAD = 30.0;

    /**
     * Kept separate from ARC_RADIUS_EASE and the other arc values, though some share values with
     * constants elsewhere in this class.
     */
    public static final double ARC_RECENTRE = 2.5;

    public static final double ARC_RADIUS_EASE = 0.35;

    public static final double ARC_OPEN_EASE = 1.0;

    public static final double COMMITTED_CLOSURE = 0.45;

    // ---- flank ----

    /** Candidate bearings sampled for a flank. */
    public static final int FLANK_SAMPLES = 4;

    /** Spread of the flank samples, in degrees. */
    public static final double FLANK_SPREAD_DEGREES = 60.0;

    /** Bearing change, in degrees, before a flank re-aims. */
    public static final double FLANK_REAIM_DEGREES = 35.0;

    /** Dot product below which a position counts as behind the quarry. */
    public static final double FLANK_BEHIND_DOT = -0.15;

    // ---- withdraw ----

    /** Spread of the withdraw samples, in degrees. */
    public static final double WITHDRAW_SPREAD_DEGREES = 30.0;

    /** Candidate bearings sampled for a withdraw. */
    public static final int WITHDRAW_SAMPLES = 4;

    /** Reference withdraw hop ceiling. */
    public static final double WITHDRAW_HOP_MAX = 16.0;

    /** Slack inside the hop ceiling before a withdraw releases. */
    public static final double WITHDRAW_RELEASE_SLACK = 1.5;

    // ---- creep and cover ----

    /** Pace of a creeping approach. */
    public static final float CREEP_PACE = 0.35F;

    public static final double COVER_BAND_SLACK = 3.0;

    /** Candidate cover positions sampled. */
    public static final int COVER_SAMPLES = 8;

    /** Reference spring margin. */
    public static final double SPRING_MARGIN = 3.0;

    /** Spring distance in bodies. */
    public static final double SPRING_BODIES = 1.5;

    public static final double SPRING_SCALE = 1.0;

    /**
     * Same value as CREEP_ARRIVE_SHARE but a separate constant, so the two can be tuned apart.
     */
    public static final double CREEP_ARRIVE_OF_UNSCALED_SPRING = 0.8;

    public static final double CREEP_ARRIVE_SHARE = 0.8;

    public static final double COVER_VANTAGE_MULTIPLE = 2.0;

    /** Reference arc-retreat opening threshold. */
    public static final double ARC_RETREAT_OPENING_THRESHOLD = 0.35;

    /** Reference arc-retreat extra distance. */
    public static final double ARC_RETREAT_DISTANCE_EXTRA = 3.0;

    // ---- trait-folded bounds ----

    /** Lower bound of {@link #springMargin(float)}. */
    public static final double SPRING_MARGIN_MIN = 2.0;

    /** Upper bound of {@link #springMargin(float)}. */
    public static final double SPRING_MARGIN_MAX = 4.0;

    /** Lower bound of {@link #withdrawHopMax(float)}. */
    public static final double WITHDRAW_HOP_MIN = 10.0;

    /** Upper bound of {@link #withdrawHopMax(float)}. */
    public static final double WITHDRAW_HOP_MAX_CAP = 22.0;

    /** Beat length at full energy, see {@link #dwellTicks(float)}. */
    public static final int MIN_BEAT_TICKS_FAST = 7;

    /** Beat length at no energy, see {@link #dwellTicks(float)}. */
    public static final int MIN_BEAT_TICKS_SLOW = 13;

    /** {@link #arcRetreatOpeningThreshold(float)} at no aggression. */
    public static final double ARC_RETREAT_OPENING_MIN = 0.45;

    /** {@link #arcRetreatOpeningThreshold(float)} at full aggression. */
    public static final double ARC_RETREAT_OPENING_MAX = 0.25;

    /** {@link #arcRetreatDistanceExtra(float)} at no aggression. */
    public static final double ARC_RETREAT_DISTANCE_EXTRA_MIN = 4.5;

    /** {@link #arcRetreatDistanceExtra(float)} at full aggression. */
    public static final double ARC_RETREAT_DISTANCE_EXTRA_MAX = 1.5;

    /**
     * Holds constants and pure functions only and is never instantiated.
     */
    private ManeuverTuning() {
    }

    /** Spring margin, growing with aggression (clamped to [0, 1]). */
    public static double springMargin(float aggression) {
        // Linear from 2.0 at aggression 0 to 4.0 at 1. Aggression 0.5 gives 3.0, the SPRING_MARGIN
        // reference. A finite input outside [0, 1] is clamped first, so the result stays within
        // the two bounds.
        return Mth.lerp(Mth.clamp(aggression, 0.0F, 1.0F), SPRING_MARGIN_MIN, SPRING_MARGIN_MAX);
    }

    /** Withdraw hop ceiling, growing with nervousness (clamped to [0, 1]). */
    public static double withdrawHopMax(float nervousness) {
        // From 10 at nervousness 0 to 22 at 1. Nervousness 0.5 gives 16, so the WITHDRAW_HOP_MAX
        // reference sits at the midpoint.
        return Mth.lerp(Mth.clamp(nervousness, 0.0F, 1.0F), WITHDRAW_HOP_MIN, WITHDRAW_HOP_MAX_CAP);
    }

    /** Beat length in ticks: shorter for a more energetic body. */
    public static int dwellTicks(float energy) {
        // Energy is inverted before the lerp: energy 1 gives 7 ticks, energy 0 gives 13, and
        // energy 0.5 gives 10 (MIN_BEAT_TICKS). Math.round rounds halves up, so energy 0.25 gives
        // 11.5, returned as 12.
        return Math.round(Mth.lerp(1.0F - Mth.clamp(energy, 0.0F, 1.0F), MIN_BEAT_TICKS_FAST, MIN_BEAT_TICKS_SLOW));
    }

    /** Arc-retreat opening threshold, shrinking with aggression (clamped to [0, 1]). */
    public static double arcRetreatOpeningThreshold(float aggression) {
        // Runs downward, from 0.45 at aggression 0 to 0.25 at 1. Aggression 0.5 gives 0.35, the
        // ARC_RETREAT_OPENING_THRESHOLD reference.
        return Mth.lerp(Mth.clamp(aggression, 0.0F, 1.0F), ARC_RETREAT_OPENING_MIN, ARC_RETREAT_OPENING_MAX);
    }

    /** Arc-retreat extra distance, shrinking with aggression (clamped to [0, 1]). */
    public static double arcRetreatDistanceExtra(float aggression) {
        // Also runs downward, from 4.5 to 1.5. Aggression 0.5 gives 3.0, matching
        // ARC_RETREAT_DISTANCE_EXTRA.
        return Mth.lerp(Mth.clamp(aggression, 0.0F, 1.0F), ARC_RETREAT_DISTANCE_EXTRA_MIN,
                ARC_RETREAT_DISTANCE_EXTRA_MAX);
    }

    /**
     * About 1.414. Math.sqrt makes this a value set at class initialisation rather than a
     * compile-time constant, so unlike the literals above it is not inlined into other classes.
     */
    public static final double STREAM_PASS_SLANT = Math.sqrt(2.0);
}
