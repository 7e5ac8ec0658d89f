package net.lannefen.liberanimalium.fauna.steer;

import net.lannefen.liberanimalium.fauna.identity.TemperTuning;
import net.minecraft.util.Mth;

/**
 * Tuning of the steering layer. Reachability and speed stay in the locomotors' own parameter
 * sets; this is what the steering layer adds on top, named so the numbers are traceable.
 */
public final class SteerTuning {

    private SteerTuning() {}

    /**
     * Each slot spans 22.5°. Flock spreads are SLOTS / 4 slots, so with fewer than 4 slots they
     * become zero and write a single slot.
     */
    public static final int SLOTS = 16;

    /** Slot count of the coarser far ring. */
    public static final int SLOTS_FAR = SLOTS / 2;

    // ---- probes --------------------------------------------------------------------------------

    /** Probe reach: fixed base. */
    public static final double PROBE_BASE = 1.5;

    public static final double PROBE_SPEED_GAIN = 1.0; // seconds of travel at current speed

    public static final double PROBE_MAX_REACH = 2.5;

    /** How far the forward probe samples for a cliff. */
    public static final double CLIFF_DROP_STEPS = 3.0;

    /** Side-probe offset, in bodies of the mover. */
    public static final double PROBE_SIDE_BODIES = 0.75;

    /** Front probe reaches further than the sides: expensive turns should be foreseen more. */
    public static final double PROBE_FRONT_MIN_RATIO = 2.0;

    /** Samples per probe ray. */
    public static final int PROBE_SAMPLES = 3;

    // ---- scoring -------------------------------------------------------------------------------

    /** Falloff of danger across neighbouring slots. */
    public static final float DANGER_FALLOFF = 0.35f;

    /** Danger of a blocked direction. */
    public static final float DANGER_BLOCKED = 1.0f;

    /** Danger of a cliff in the path: slightly below hard blocking. */
    public static final float DANGER_CLIFF = 0.8f;

    /** Interest cap. */
    public static final float MAX_INTEREST = 1.0f;

    /** Interest temporal blend with the previous tick (variance mitigation). */
    public static final float TEMPORAL_BLEND = 0.35f;

    /** Spatial low-pass over the ring (variance mitigation). */
    public static final float BLUR = 0.25f;

    /** Max subslot lean of the winning slot toward its better neighbour, in slots. */
    public static final double SUBSLOT_LEAN = 0.5;

    // ---- speed throttle ------------------------------------------------------------------------

    /** Turn angle at which speed drops to the floor. */
    public static final float TURN_SLOWDOWN_ANGLE = 90f;

    /** Speed floor at a sharp turn. */
    public static final float TURN_SPEED_FLOOR = 0.35f;

    /** Speed floor at a sharp turn for a ground traveller. */
    public static final float GROUND_TURN_SPEED_FLOOR = 0.5f;

    /** Turn deviation, in degrees, at which a ground traveller halts rather than creeps. */
    public static final float GROUND_TURN_STOP_ANGLE = 135f;

    /** Minimum throttle a turning ground traveller keeps before it halts. */
    public static final float GROUND_TURN_CREEP = 0.05f;

    /** Angular dead band around the preferred heading for a ground traveller, in degrees. */
    public static final float GROUND_TURN_DEAD_BAND_DEGREES = 25.0f;

    /** The decel-onset runway, in seconds of travel at current speed. */
    public static final double DECEL_RUNWAY_SECONDS = 1.0;

    /** Game ticks per second. */
    public static final double TICKS_PER_SECOND = 20.0;

    /** Floor of the decel throttle, so an approaching target is never handed a zero runway. */
    public static final float DECEL_FLOOR = 0.3f;

    // ---- vertical escape -----------------------------------------------------------------------

    /** How far fliers search within their own column for open air to climb or dive to. */
    public static final double VERTICAL_REACH = 4.0;

    /** Below this, the vertical component of the intention is treated as noise. */
    public static final double VERTICAL_DEADZONE = 0.5;

    /** Clear air needed above the body, in body heights. */
    private static final double VERTICAL_RELIEF_BODIES = 0.5;

    /**
     * Floor of one block, so any body under 2 high gets 1.0 of relief.
     */
    private static final double VERTICAL_RELIEF_MIN = 1.0;

    /** Relief above the body top that fully counts as clear overhead. */
    public static double verticalRelief(double bodyHeight) {
        // Example: a body 3 high needs 1.5 of relief.
        return Math.max(VERTICAL_RELIEF_MIN, bodyHeight * VERTICAL_RELIEF_BODIES);
    }

    /** How hard overhead danger pushes fliers down. */
    public static final double VERTICAL_AVOID_GAIN = 1.0;

    /** Open air a flier wants below it. */
    public static final double FLIGHT_FLOOR_COMFORT = 2.0;

    public static final double FLIGHT_FLOOR = 8.0;

    public static final double FLIGHT_FLOOR_FADE = 4.0;

    public static final double FLIGHT_FLOOR_GAIN = 1.0;

    /** Vertical bias below which the latched vertical choice is released. */
    public static final float VERTICAL_RELEASE = 0.25f;

    /** Opposing vertical bias needed to flip the latched side, so the latch cannot stick. */
    public static final float VERTICAL_FLIP_MARGIN = 0.5f;

    public static final int VERTICAL_RELIEF_STEPS = 4;

    // ---- intention steering --------------------------------------------------------------------

    /** Goal-bonus spread: slot neighbours that share the bonus (quarter ring). */
    public static final int GOAL_SPREAD_FRACTION = 4;

    public static final float GROUND_BREAK_FORWARD = 0.3f;

    /** Steepest climb or dive angle of flight, in degrees. */
    public static final double MAX_FLIGHT_ANGLE_DEGREES = 65.0;

    /** {@link #MAX_FLIGHT_ANGLE_DEGREES} in radians. */
    public static final double MAX_FLIGHT_ANGLE = Math.toRadians(MAX_FLIGHT_ANGLE_DEGREES);

    // ---- threat --------------------------------------------------------------------------------

    public static final float THREAT_DANGER_RANGE = 12.0f;

    public static final float THREAT_DANGER_WEIGHT = 0.48000002f;

    /**
     * The skirt base is slots / 8, which is 2 slots on a 16-slot ring.
     */
    public static final int THREAT_SKIRT_RING_FRACTION = 8;
    /**
     * Skirt factor at zero confidence; it rises to 1.5 at full confidence.
     */
    public static final float THREAT_SKIRT_SPREAD = 0.5f;
    /**
     * The skirt is never narrower than one slot, even on rings too small for the fractions.
     */
    public static final int THREAT_SKIRT_MIN = 1;
    /**
     * The cap is a quarter of the ring, and never less than THREAT_SKIRT_MIN.
     */
    public static final int THREAT_SKIRT_MAX_RING_FRACTION = 4;

    // ---- separation ----------------------------------------------------------------------------

    /**
     * Keep-out radius, in bodies: close enough to give ground, far enough that the flock
     * reads as a formation rather than a blob.
     */
    public static final double SEPARATION_BODIES = 2.5;

    /** Alignment reaches this many times the separation radius. */
    public static final double ALIGNMENT_MULTIPLE = 2.0;

    /** Cohesion (steer toward the centre) reaches this many times alignment's radius. */
    public static final double COHESION_MULTIPLE = 2.0;

    /** Separation's weight against threat danger: comfort may bend a route, not break it. */
    public static final float SEPARATION_WEIGHT = 0.9f;

    /** Alignment's weight: follow the herd's heading. */
    public static final float ALIGNMENT_WEIGHT = 0.45f;

    /** Cohesion's weight: drift toward the flock's centre, the weakest pull. */
    public static final float COHESION_WEIGHT = 0.3f;

    /** Flocking's slot spread: quarter ring, matching the goal bonus. */
    public static final int FLOCK_SPREAD_FRACTION = 4;

    public static final double SEPARATION_MIN_SHARE = 0.75;

    /** Attention paid to flock mates directly behind. */
    public static final double AFT_ATTENTION = 0.35;

    /** Threat skirt width in slots: an eighth of the ring scaled by nervousness, capped at a quarter ring. */
    public static int threatSkirt(int slots, float confidence) {
        // On 16 slots: base 2, so confidence 0 gives 1 slot, confidence 1 gives 3, and the cap is
        // 4. On an 8-slot ring the base is 1, and full confidence gives 2 because 1.5 rounds up.
        float base = slots / (float) THREAT_SKIRT_RING_FRACTION;
        // Confidence outside 0..1 is clamped, so it cannot widen the skirt past factor 1.5.
        float factor = Mth.lerp(Mth.clamp(confidence, 0f, 1f), THREAT_SKIRT_SPREAD, 1.5f);
        int max = Math.max(THREAT_SKIRT_MIN, slots / THREAT_SKIRT_MAX_RING_FRACTION);
        return Mth.clamp(Math.round(base * factor), THREAT_SKIRT_MIN, max);
    }

    /**
     * Throttle a gait's {@code urgency} by the animal's {@link TemperTuning#paceMultiplier pace}:
     * toward the ceiling when energetic, toward {@code 0} when spent.
     */
    public static float pacedByEnergy(float urgency, float energy) {
        // Zero or negative urgency stays zero whatever the energy.
        if (urgency <= 0f) return 0f;
        float pace = TemperTuning.paceMultiplier(energy);
        // pace>1 (energetic) scales the room left to the top; pace<1 (spent) shrinks the
        // urgency back toward zero. pace==1 is the identity.
        float ceiling = 1f;
        float floor = 0f;
        // Example with urgency 0.6: pace 1.5 gives 0.8, pace 0.5 gives 0.3 and pace 0 gives 0. The
        // clamp handles paces above 2 or below 0, which would leave the 0..1 range.
        float scaled = pace >= 1f
                ? urgency + (pace - 1f) * (ceiling - urgency)
                : urgency + (pace - 1f) * (urgency - floor);
        return Mth.clamp(scaled, floor, ceiling);
    }
}
