/*
 * Shared constants and tunable mind values for survival behaviour: threat, prey, enmity and pilfer
 * thresholds, flee and patrol geometry, and the stuck ladder. StuckDrive reads STUCK_THETA from
 * here.
 */
package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.core.MindValue;

//survival ladder tuning.
public final class SurvivalTuning {

    private SurvivalTuning() {}

    /**
     * The bold threshold is 0.9 of the ceiling from maxThreatTheta, about 0.809 × 0.9 ≈ 0.73.
     */
    public static final MindValue THREAT_THETA_BOLD = MindValue.derived(
        () -> maxThreatTheta() * 0.9f);

    /**
     * With a courage floor of 0.7, the ratio 0.3 / 0.7 ≈ 0.4286 taken to the fourth root gives
     * about 0.809.
     */
    private static float maxThreatTheta() {
        final double courageFloor = 0.7f;
        return (float) Math.pow((1d - courageFloor) / courageFloor, 0.25d);
    }

    public static final MindValue THREAT_THETA_TIMID = MindValue.of(
        "survival.threat_theta_timid", 0.25d);

    public static final int FLEE_DISTANCE = 24;
    public static final double SAFE_SPAN = 1.5d;
    public static final float FLEE_URGENCY = 1f;
    /**
     * The cosine of π/8 is about 0.924, which matches an angle of 22.5 degrees.
     */
    public static final float RETREAT_REAIM_COS = (float) Math.cos(Math.PI / 8d);
    public static final int FLEE_REAIM_MIN_TICKS = 20;
    /**
     * Offsets are ordered from zero outward, alternating sign at a growing spread.
     */
    public static final float[] FLEE_BEARINGS = {
        0f, 0.8f, -0.8f, 1.6f, -1.6f
    };

    public static final MindValue PREY_THETA = MindValue.line(
        "survival.prey_theta", "aggression", 0.7f, 0.3f);
    public static final float PREY_DISTANCE_HALF = 0.5f;
    public static final float PREY_DISTANCE_EXPONENT = 1.5f;
    public static final float PREY_UNREACHABLE_GATE = 0.25f;
    public static final int PREY_PATIENCE_TICKS = 200;

    /**
     * Evaluates the aggression-keyed PREY_THETA line at the given aggression value.
     */
    public static float preyLine(float aggression) {
        return PREY_THETA.at(aggression);
    }

    public static final MindValue ENMITY_THETA = MindValue.line(
        "survival.enmity_theta", "courage", 0.45f, 0.12f);
    public static final float ENMITY_URGENCY = 1f;
    public static final float PREY_SWITCH_BIAS = 2f;
    public static final float FORAGE_GIFT_FLOOR = 0.35f;
    public static final float APPETITE_ABSORB_PLACID = 0.4f;
    public static final float APPETITE_ABSORB_FIERCE = 0.95f;
    public static final float APPETITE_ABSORB_AXES = 2f;
    public static final float WARN_LEAD_SHARE = 0.6f;
    public static final float WARN_CEILING = 0.2f;
    public static final float WARN_LIKE_RELIEF = 0.75f;
    public static final float HUNT_URGENCY = 1f;
    public static final double STRIKE_RANGE = 3d;
    public static final double FLEE_VANTAGE_MULTIPLE = 2d;
    public static final int PATROL_MIN_INTERVAL_TICKS = 40;
    public static final int PATROL_IDLE_MULTIPLE = 4;
    public static final int PATROL_RANGE_MIN = 10;
    public static final int PATROL_RANGE_MAX = 40;
    public static final float PATROL_URGENCY = 1f;

    public static final MindValue STUCK_THETA = MindValue.of(
        "survival.stuck_theta", 0.5d);
    /**
     * If applied once per think, this halves pressure in about 23 thinks, since 0.97^23 ≈ 0.50.
     */
    public static final float STUCK_DECAY_PER_THINK = 0.97f;
    public static final int STUCK_FAILURES_TO_ACT = 5;
    /**
     * At 0.2 each, STUCK_FAILURES_TO_ACT failures add up to 1.0, the most StuckDrive counts after
     * clamping.
     */
    public static final float STUCK_PRESSURE_PER_FAILURE = 0.2f;
    public static final int STUCK_RUNG_TICKS = 40;
    public static final int UNSTICK_RANGE_MIN = 8;
    public static final int UNSTICK_RANGE_MAX = 24;
    public static final float UNSTICK_URGENCY = 1f;

    public static final float PANIC_FRACTION = 0.34f;
    public static final int PANIC_MEMORY_TICKS = 30;
    public static final float STARTLE_SPIKE = 0.5f;
    public static final double WAR_SPAN = 48d;

    public static final float CONTRACT_FAR_FLOOR = 0.25f;

    public static final MindValue PILFER_THETA = MindValue.line(
        "survival.pilfer_theta", "boldness", 0.6f, 0.15f);
}
