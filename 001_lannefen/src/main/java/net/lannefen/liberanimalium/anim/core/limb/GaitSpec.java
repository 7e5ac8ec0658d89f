/*
 * Holds a body's gait tuning as an immutable record and builds it from JSON. parse starts from
 * DEFAULT and replaces a field only where the object has a primitive under its snake_case key.
 * FootStep reads these fields to size strides, pace swings and scale the leash and lead from the
 * zone radius.
 */
package net.lannefen.liberanimalium.anim.core.limb;

import com.google.gson.JsonObject;

/**
 * The body's gait as data: stride shape, step timing, leash and lead shares, and pacing. {@link #parse} falls back to {@link #DEFAULT} for missing keys.
 */
public record GaitSpec(
        double reverseFrom, double zone, double strideShare, double strideFloor,
        int strideTicks, int stepTicks, double stepSpeed, double liftShare,
        int leadTicks, double leashShare, double leadShare, double paceShare,
        int triggerTicks, int releaseTicks, double landingRate, int turnTicks) {

    /**
     * Values follow the component order; for example zone 0.6 with leashShare 2.0 gives
     * FootStep.leash 1.2, and with leadShare 1.0 gives leadMax 0.6.
     */
    public static final GaitSpec DEFAULT = new GaitSpec(
            60.0D, 0.6D, 0.85D, 0.4D, 16, 8, 0.075D, 0.25D, 4, 2.0D, 1.0D, 4.0D,
            6, 6, 0.5D, 6);

    public static GaitSpec parse(JsonObject json) {
        GaitSpec d = DEFAULT;
        // A null object returns the shared DEFAULT instance itself rather than a new record.
        if (json == null) return d;
        // Integer fields pass through num as doubles and the cast truncates them, so a
        // stride_ticks of 7.9 becomes 7.
        return new GaitSpec(
                num(json, "reverse_from", d.reverseFrom), num(json, "zone", d.zone),
                num(json, "stride_share", d.strideShare), num(json, "stride_floor", d.strideFloor),
                (int) num(json, "stride_ticks", d.strideTicks), (int) num(json, "step_ticks", d.stepTicks),
                num(json, "step_speed", d.stepSpeed),
                num(json, "lift_share", d.liftShare),
                (int) num(json, "lead_ticks", d.leadTicks),
                num(json, "leash_share", d.leashShare), num(json, "lead_share", d.leadShare),
                num(json, "pace_share", d.paceShare),
                (int) num(json, "trigger_ticks", d.triggerTicks), (int) num(json, "release_ticks", d.releaseTicks),
                num(json, "landing_rate", d.landingRate),
                (int) num(json, "turn_ticks", d.turnTicks));
    }

    private static double num(JsonObject json, String key, double fallback) {
        // An absent key, or a non-primitive value such as an object, array or JSON null, falls
        // back; a non-numeric string makes getAsDouble throw.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsDouble() : fallback;
    }
}
