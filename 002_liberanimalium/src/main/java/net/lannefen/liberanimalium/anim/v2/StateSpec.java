/*
 * Parses one controller state's JSON object into an immutable record and answers small runtime
 * questions about it. parse reads each key with a fallback when it is absent: null, false, zero or
 * the class defaults. ControllerMachine uses the result on entry through rollDwell, cooldown and
 * pool, holds it through exitOnClipEnd, leaves it through transitions, and reads the clip through
 * resolveClip. Lists and the transition map are read-only once built.
 */
package net.lannefen.liberanimalium.anim.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.binding.AnimationPredicate;
import net.lannefen.liberanimalium.anim.molang.Expression;

/**
 * One controller state: a clip (or a pool of clips) plus the rules for leaving it.
 *
 * @param behavior the play behavior, {@code LOOP} by default.
 */
public record StateSpec(
        String name,
        String play,
        String clip,
        boolean optional,
        String behavior,
        Expression animSpeed,
        Expression animWeight,
        double weightIn,
        int weightOutTicks,
        boolean weightOnWake,
        String onEnterEvent,
        String onExitEvent,
        List<String> suppress,
        Map<String, AnimationPredicate> transitions,
        int dwellMin,
        int dwellMax,
        int cooldown,
        boolean exitOnClipEnd,
        String speedFrom,
        String syncTo,
        List<PoolEntry> pool,
        boolean steps,
        boolean stepsMoving,
        List<String> limbsOff
) {

    /** Default {@code weight_in}. */
    public static final double DEFAULT_WEIGHT_IN = 0.1;
    /** Default {@code weight_out_ticks}. */
    public static final int DEFAULT_WEIGHT_OUT_TICKS = 20;

    /** Whether this state has an {@code anim_weight} expression. */
    public boolean weighted() {
        // animWeight comes from Expression.parse even when anim_weight is absent, so both the null
        // check and present() decide the answer.
        return animWeight != null && animWeight.present();
    }

    public static StateSpec parse(String name, JsonObject json, Predicate<String> isScalarKey) {
        String play = json.has("play") ? json.get("play").getAsString() : null;
        String clip = json.has("clip") ? json.get("clip").getAsString() : null;
        boolean optional = json.has("optional") && json.get("optional").getAsBoolean();

        // Stored as given; the word is not checked against any set of behaviors here.
        String behavior = json.has("behavior") ? json.get("behavior").getAsString() : "LOOP";

        // Expression.parse is handed null when the key is missing, so the record always holds
        // whatever that call returns for no text.
        Expression animSpeed = Expression.parse(
                json.has("anim_speed") ? json.get("anim_speed").getAsString() : null);
        Expression animWeight = Expression.parse(
                json.has("anim_weight") ? json.get("anim_weight").getAsString() : null);
        double weightIn = json.has("weight_in") ? json.get("weight_in").getAsDouble() : DEFAULT_WEIGHT_IN;
        int weightOutTicks = json.has("weight_out_ticks")
                ? json.get("weight_out_ticks").getAsInt() : DEFAULT_WEIGHT_OUT_TICKS;
        boolean weightOnWake = json.has("weight_on_wake") && json.get("weight_on_wake").getAsBoolean();

        // Each event key expects an object whose event field names the event; see event().
        String onEnter = event(json, "on_enter");
        String onExit = event(json, "on_exit");

        List<String> suppress = new ArrayList<>();
        if (json.has("suppress") && json.get("suppress").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("suppress")) suppress.add(el.getAsString());
        }

        // A LinkedHashMap keeps the declared order, which matters because ControllerMachine fires
        // the first matching entry. An entry naming this state itself stops the scan without
        // re-entering. Non-object values are skipped.
        Map<String, AnimationPredicate> transitions = new LinkedHashMap<>();
        if (json.has("transitions") && json.get("transitions").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("transitions").entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                transitions.put(entry.getKey(), AnimationPredicate.parse(
                        entry.getValue().getAsJsonObject(), isScalarKey));
            }
        }

        // Without a dwell object both bounds stay 0, so entering this state sets no hold.
        int dwellMin = 0;
        int dwellMax = 0;
        if (json.has("dwell") && json.get("dwell").isJsonObject()) {
            JsonObject dwell = json.getAsJsonObject("dwell");
            dwellMin = dwell.has("min") ? dwell.get("min").getAsInt() : 0;
            // max defaults to min, and a max below min is raised to it. For example, {"min": 20}
            // or {"min": 20, "max": 5} both give a fixed dwell of 20 ticks.
            dwellMax = dwell.has("max") ? dwell.get("max").getAsInt() : dwellMin;
            if (dwellMax < dwellMin) dwellMax = dwellMin;
        }

        // ControllerMachine only blocks re-entry when this is above 0, until entry tick plus
        // cooldown.
        int cooldown = json.has("cooldown") ? json.get("cooldown").getAsInt() : 0;
        boolean exitOnClipEnd = json.has("exit_on_clip_end")
                && json.get("exit_on_clip_end").getAsBoolean();

        String speedFrom = json.has("speed_from") ? json.get("speed_from").getAsString() : null;
        String syncTo = json.has("sync_to") ? json.get("sync_to").getAsString() : null;

        // `steps_moving` only counts when `steps` is set.
        boolean steps = json.has("steps") && json.get("steps").getAsBoolean();
        boolean stepsMoving = steps
                && json.has("steps_moving") && json.get("steps_moving").getAsBoolean();
        List<String> limbsOff = new ArrayList<>();
        if (json.has("limbs_off") && json.get("limbs_off").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("limbs_off")) limbsOff.add(el.getAsString());
        }

        // A non-empty pool makes ControllerMachine.currentClip return the clip rolled on entry
        // instead of resolveClip.
        List<PoolEntry> pool = new ArrayList<>();
        if (json.has("pool") && json.get("pool").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("pool")) {
                if (el.isJsonObject()) pool.add(PoolEntry.parse(el.getAsJsonObject(), isScalarKey));
            }
        }

        // The transitions map is wrapped rather than passed to Map.copyOf, because Map.copyOf does
        // not keep iteration order and first-match order depends on it.
        return new StateSpec(name, play, clip, optional, behavior, animSpeed, animWeight,
                weightIn, weightOutTicks, weightOnWake, onEnter, onExit, List.copyOf(suppress),
                Collections.unmodifiableMap(transitions), dwellMin, dwellMax, cooldown, exitOnClipEnd,
                speedFrom, syncTo, List.copyOf(pool), steps, stepsMoving, List.copyOf(limbsOff));
    }

    /** Whether this state takes its speed from another state. */
    public boolean borrowsSpeed() {
        return speedFrom != null;
    }

    /** Whether this state syncs to another state. */
    public boolean resyncing() {
        return syncTo != null;
    }

    /**
     * Roll a dwell length in {@code [dwellMin, dwellMax]} through the given
     * random function.
     *
     * @param random {@code random.applyAsInt(bound)} returns {@code [0, bound)}.
     */
    public int rollDwell(IntUnaryOperator random) {
        // Equal bounds return without calling random, so the injected function is not consumed.
        if (dwellMax <= dwellMin) return dwellMin;
        // The bound is inclusive of max. For example, with min 20 and max 40, random gets 21 and
        // returns 0..20, giving 20..40.
        return dwellMin + random.applyAsInt(dwellMax - dwellMin + 1);
    }

    private static String event(JsonObject json, String key) {
        // null when the key is missing, is not an object, or has no event field.
        if (json.has(key) && json.get(key).isJsonObject()) {
            JsonObject block = json.getAsJsonObject(key);
            return block.has("event") ? block.get("event").getAsString() : null;
        }
        return null;
    }

    /** Resolve {@link #clip} or {@link #play} to a concrete clip id. */
    public String resolveClip(String speciesPrefix) {
        // clip beats play. A dotted clip such as "a.walk" is used verbatim, while "walk" becomes
        // speciesPrefix + "walk".
        if (clip != null) return clip.contains(".") ? clip : speciesPrefix + clip;
        if (play != null) return speciesPrefix + play;
        return null;
    }

    /** A state with neither a clip nor a pool. */
    public boolean silent() {
        // Even when silent is false, resolveClip can return null for a state that has only a pool.
        return play == null && clip == null && pool.isEmpty();
    }
}
