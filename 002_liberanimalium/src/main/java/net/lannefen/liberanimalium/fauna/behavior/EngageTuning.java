/*
 * Constants that tune Engage, plus helpers that derive the breath distances from contact distance.
 * breathReach is at least 3, breathMin is two reaches, and the preferred stand runs from breathMin
 * plus one reach up to at least 14.
 */
package net.lannefen.liberanimalium.fauna.behavior;

public final class EngageTuning {

    private EngageTuning() {
    }

    /**
     * Example: contact 2 gives reach 3, min 6 and stand 9 to 14; contact 8 gives reach 8, min 16
     * and stand 24 to 24.
     */
    public static double breathReach(double contact) {
        return Math.max(contact, 3.0);
    }

    public static double breathMin(double contact) {
        return breathReach(contact) * BREATH_MIN_REACHES;
    }

    public static double breathStandMin(double contact) {
        return breathMin(contact) + breathReach(contact);
    }

    public static double breathStandMax(double contact) {
        return Math.max(BREATH_STAND_MAX, breathStandMin(contact));
    }

    public static final double BREATH_MIN_REACHES = 2.0;
    public static final double BREATH_MAX_RANGE = 20.0;
    public static final double BREATH_STAND_MAX = 14.0;

    public static final int BURST_WORTH_STARTING = 25;
    public static final int BURST_SPENT = 4;
    /**
     * Contact distance multiplier that counts as melee range for election, closure tracking and
     * holding position.
     */
    public static final double MELEE_SLACK = 1.6;
    public static final int SENSE_LOSS_GRACE = 30;
    public static final float FIRING_PACE = 1.0f;

    public static final double AIR_FIRE_CLOSURE = 0.5;

    /**
     * Closure is judged over windows of 30 tick calls, and the gap must shrink by at least 0.75
     * per window.
     */
    public static final int CLOSURE_WINDOW = 30;
    public static final double CLOSURE_EPSILON = 0.75;

    public static final double BREAK_CLEARANCE = 8.0;
    public static final double BREAK_CLEARANCE_COMMITTED_SHARE = 0.35;
    public static final double BREAK_BAND_WIDTH = 4.0;

    public static final float PRESS_CONTACT = 0.9f;
    public static final float PRESS_BLOW = 0.35f;

    public static final float BREAK_PATIENCE_MAX = 0.75f;
    public static final float BREAK_PATIENCE_SPREAD = 0.5f;
    public static final float BREAK_RESUME_SHARE = 0.55f;

    // Upper bound on how long a break-off may last, in ticks.
    public static final int BREAK_ABSURDITY_TICKS = (int) Math.ceil(
            4.0 * Math.log(4.8484845682499875)
                    / -Math.log(0.9874999998137355));

    public static final float SPENT_FLOOR = 0.35f;
    public static final float OBSERVED_WEIGHT = 1.4f;
    public static final float COMMIT_RISE_MIN = 0.02f;
    public static final float COMMIT_RISE_MAX = 0.12f;

    /**
     * Commitment falls at twice its rise rate.
     */
    public static final float COMMIT_FALL_MULTIPLE = 2f;
    /**
     * Melee cooldown after a blow: 30 ticks at energy 0, down to 10 at energy 1.
     */
    public static final int DWELL_MAX_TICKS = 30;
    public static final int DWELL_MIN_TICKS = 10;

    public static final float LEAP_WAIT_MIN_RHYTHMS = 3.0f;
    public static final float LEAP_WAIT_MAX_RHYTHMS = 8.0f;

    public static final float FRUSTRATION_RISE_PER_THINK = 0.02f;
    public static final float FRUSTRATION_RELIEF_PER_BLOW = 0.39999998f;
    public static final float FRUSTRATION_DECAY_PER_THINK = 0.005f;

    public static final int BLOW_MEMORY_TICKS = 45;

    public static final double MELEE_WORKING_STANDOFF = 7.0;
    public static final double MELEE_INNER_SHARE = 0.7;

    /**
     * Longest gap between tick calls that still continues a commitment streak.
     */
    public static final long COMMITMENT_LAPSE_TICKS = 10L;
}
