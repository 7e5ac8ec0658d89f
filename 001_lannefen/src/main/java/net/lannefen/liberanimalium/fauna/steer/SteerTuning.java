package net.lannefen.liberanimalium.fauna.steer;

import net.lannefen.liberanimalium.fauna.identity.TemperTuning;
import net.minecraft.util.Mth;

/**
 * Tuning for steering: the direction slots, obstacle probes, danger shaping, turning and
 * braking, vertical and flight control, threat skirts and flocking.
 */
public final class SteerTuning {

    /**
     * 16 slots give 22.5° per slot, and the ring fractions below divide this count.
     */
    public static final int SLOTS = 16;

    public static final double PROBE_BASE = 1.5;
    public static final double PROBE_SPEED_GAIN = 1.0;
    public static final double PROBE_MAX_REACH = 2.5;
    /** Drop height, in steps, at which a probe counts as a cliff. */
    public static final double CLIFF_DROP_STEPS = 3.0;

    /** Side probe reach in body widths. */
    public static final double PROBE_SIDE_BODIES = 0.75;
    /** The front probe reaches at least this multiple of the body extent. */
    public static final double PROBE_FRONT_MIN_RATIO = 2.0;
    public static final int PROBE_SAMPLES = 3;

    /** Danger shaping: falloff into neighbouring slots, and the danger of blocked and cliff slots. */
    public static final float DANGER_FALLOFF = 0.35F;
    public static final float DANGER_BLOCKED = 1F;
    public static final float DANGER_CLIFF = 0.8F;

    /** Blend weight between successive steering maps. */
    public static final float TEMPORAL_BLEND = 0.35F;
    /** Blur across neighbouring slots before resolving. */
    public static final float BLUR = 0.25F;

    /** How far the resolved heading may lean between slots. */
    public static final double SUBSLOT_LEAN = 0.5;

    /** Turn angle, in degrees, at which speed is cut to {@link #TURN_SPEED_FLOOR}. */
    public static final float TURN_SLOWDOWN_ANGLE = 90F;
    public static final float TURN_SPEED_FLOOR = 0.35F;

    /** Speed floor for turning on the ground. */
    public static final float GROUND_TURN_SPEED_FLOOR = 0.5F;
    /** Misalignment, in degrees, at which a ground turn drops to a creep. */
    public static final float GROUND_TURN_STOP_ANGLE = TURN_SLOWDOWN_ANGLE * 1.5F;
    /** Speed kept while creeping through a sharp ground turn. */
    public static final float GROUND_TURN_CREEP = 0.05F;
    /** Misalignment, in degrees, below which ground turns are not throttled. */
    public static final float GROUND_TURN_DEAD_BAND_DEGREES = 25F;

    /** Braking runway in seconds, converted with {@link #TICKS_PER_SECOND}; speed never drops below the floor. */
    public static final double DECEL_RUNWAY_SECONDS = 1.0;
    /**
     * The one-second braking runway comes to 20 ticks.
     */
    public static final double TICKS_PER_SECOND = 20.0;
    public static final float DECEL_FLOOR = 0.3F;

    /** Vertical look range and the height difference ignored as level. */
    public static final double VERTICAL_REACH = 4.0;
    public static final double VERTICAL_DEADZONE = 0.5;
    private static final double VERTICAL_RELIEF_BODIES = 0.5;
    private static final double VERTICAL_RELIEF_MIN = 1.0;

    /** Vertical relief for a body of the given height: half the height, at least one block. */
    public static double verticalRelief(double bodyHeight) {
        // A body 3 tall gets 1.5 of relief. Anything 2 tall or shorter gets the 1.0 minimum.
        return Math.max(VERTICAL_RELIEF_MIN, bodyHeight * VERTICAL_RELIEF_BODIES);
    }

    public static final double VERTICAL_AVOID_GAIN = 1.0;
    /** Comfortable flying height above ground. */
    public static final double FLIGHT_FLOOR_COMFORT = 2.0;
    /** Flight floor height above ground. */
    public static final double FLIGHT_FLOOR = 8.0;
    /** Height below the floor over which the floor bias fades in. */
    public static final double FLIGHT_FLOOR_FADE = 4.0;
    public static final double FLIGHT_FLOOR_GAIN = 1.0;
    public static final float VERTICAL_RELEASE = 0.25F;
    /** Hysteresis margin for flipping the vertical preference. */
    public static final float VERTICAL_FLIP_MARGIN = 0.5F;
    public static final int VERTICAL_RELIEF_STEPS = 4;
    /** Goal spread as a fraction of the slots. */
    public static final int GOAL_SPREAD_FRACTION = 4;
    public static final float GROUND_BREAK_FORWARD = 0.3F;
    /**
     * This duplicates MAX_FLIGHT_ANGLE in degrees, which is built from its own literal 65.
     * Changing one without the other splits them.
     */
    public static final double MAX_FLIGHT_ANGLE_DEGREES = 65.0;

    /** Steepest flight angle, in radians. */
    public static final double MAX_FLIGHT_ANGLE = Math.toRadians(65);
    /** Steepest climb angle for ground forms, in radians. */
    public static final double MAX_CLIMB_ANGLE = Math.toRadians(35);
    /** Minimum speed while airborne. */
    public static final float AIR_SPEED_FLOOR = 1.5F;
    public static final float THREAT_DANGER_RANGE = 12F;
    public static final float THREAT_DANGER_WEIGHT = 0.48000002F;
    /**
     * Threat skirt width as fractions of the slot ring: the middle width is slots /
     * {@link #THREAT_SKIRT_RING_FRACTION}, scaled by nervousness, bounded by
     * {@link #THREAT_SKIRT_MIN} and slots / {@link #THREAT_SKIRT_MAX_RING_FRACTION}.
     */
    public static final int THREAT_SKIRT_RING_FRACTION = 8;
    public static final float THREAT_SKIRT_SPREAD = 0.5F;
    public static final int THREAT_SKIRT_MIN = 1;
    public static final int THREAT_SKIRT_MAX_RING_FRACTION = 4;

    /** Flocking reaches, in bodies or multiples of the separation reach. */
    public static final double SEPARATION_BODIES = 2.5;
    public static final double ALIGNMENT_MULTIPLE = 2.0;
    public static final double COHESION_MULTIPLE = 2.0;

    public static final float SEPARATION_WEIGHT = 0.9F;
    public static final float ALIGNMENT_WEIGHT = 0.45F;
    public static final float COHESION_WEIGHT = 0.3F;

    /** Flocking spread as a fraction of the slots. */
    public static final int FLOCK_SPREAD_FRACTION = 4;

    /** Share of the other animal's body size used as a separation minimum. */
    public static final double SEPARATION_MIN_SHARE = 0.75;

    /** Weight given to what lies behind the animal. */
    public static final double AFT_ATTENTION = 0.35;

    /**
     * Threat skirt width in slots: an eighth of the ring, scaled from half to one and a half
     * by nervousness, between one slot and a quarter of the ring.
     */
    public static int threatSkirt(int slots, float nervousness) {
        // With 16 slots the middle width is 2. Nervousness 0 gives 1, 0.5 gives 2, and 1 gives 3,
        // all under the widest of 4.
        float middle = slots / (float) THREAT_SKIRT_RING_FRACTION;
        // Nervousness is clamped, so out-of-range input cannot scale past 0.5–1.5×.
        float scaled = middle * Mth.lerp(Mth.clamp(nervousness, 0F, 1F), THREAT_SKIRT_SPREAD, 1.5F);
        // Keeping the widest at 1 or more keeps the upper bound at or above THREAT_SKIRT_MIN when
        // there are fewer than 4 slots.
        int widest = Math.max(1, slots / THREAT_SKIRT_MAX_RING_FRACTION);
        return Mth.clamp(Math.round(scaled), THREAT_SKIRT_MIN, widest);
    }

    /**
     * Scales a 0–1 urgency by the energy pace multiplier: a multiplier above one moves it
     * toward 1, below one toward 0, in proportion to the room left. No urgency stays zero.
     */
    public static float pacedByEnergy(float urgency, float energy) {
        // Negative urgency also returns 0 rather than being pushed further.
        if (urgency <= 0F) {
            return 0F;
        }
        float bias = TemperTuning.paceMultiplier(energy);
        float ceiling = 1F;
        float floor = 0F;
        // Room is the gap to the bound the multiplier pushes toward. At urgency 0.6, a multiplier
        // of 1.5 gives 0.8 and 0.5 gives 0.3.
        float room = bias >= 1F ? ceiling - urgency : urgency - floor;
        float moved = urgency + (bias - 1F) * room;
        // Multipliers above 2 or below 0 overshoot the room, and only this clamp holds the result
        // in 0–1.
        return Mth.clamp(moved, floor, ceiling);
    }
}
