/*
 * Reads six particle switches from a JSON object with GsonHelper, each true when its key is
 * absent, and returns the all-true DEFAULT for a null object.
 */
package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

/**
 * Which particle emitters are enabled for this model; each defaults to on.
 */
public record VfxSpec(
        boolean coldBreath,
        boolean flightWake,
        boolean wingTrails,
        boolean sleepBubbles,
        boolean swimBubbles,
        boolean runDust) {

    public static final VfxSpec DEFAULT = new VfxSpec(true, true, true, true, true, true);

    public static VfxSpec parse(JsonObject json) {
        if (json == null) return DEFAULT;
        // Keys are the snake_case forms of the component names, so a key spelled differently is
        // treated as absent and leaves its switch on.
        return new VfxSpec(
                GsonHelper.getAsBoolean(json, "cold_breath", true),
                GsonHelper.getAsBoolean(json, "flight_wake", true),
                GsonHelper.getAsBoolean(json, "wing_trails", true),
                GsonHelper.getAsBoolean(json, "sleep_bubbles", true),
                GsonHelper.getAsBoolean(json, "swim_bubbles", true),
                GsonHelper.getAsBoolean(json, "run_dust", true));
    }
}
