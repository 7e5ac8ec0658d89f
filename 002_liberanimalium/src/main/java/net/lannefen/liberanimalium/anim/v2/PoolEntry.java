package net.lannefen.liberanimalium.anim.v2;

import com.google.gson.JsonObject;

import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.binding.AnimationPredicate;

/**
 * One candidate clip in a state's pool.
 *
 * @param play     clip name, prefixed with the species prefix.
 * @param clip     clip id; used verbatim if dotted, otherwise prefixed. Takes precedence over {@code play}.
 * @param optional whether the entry is optional.
 * @param when     the entry filter (eligibility); {@link AnimationPredicate#ALWAYS} by default.
 * @param weight   relative pick weight (default 1, at least 1).
 * @param cooldown ticks before this entry's clip may be picked again.
 */
public record PoolEntry(String play, String clip, boolean optional,
                        AnimationPredicate when, int weight, int cooldown) {

    public static PoolEntry parse(JsonObject json, Predicate<String> isScalarKey) {
        // Weight is raised to at least 1, so a pool total is never zero. Cooldown is not clamped,
        // and 0 or less means no cooldown.
        return new PoolEntry(
                json.has("play") ? json.get("play").getAsString() : null,
                json.has("clip") ? json.get("clip").getAsString() : null,
                json.has("optional") && json.get("optional").getAsBoolean(),
                json.has("when")
                        ? AnimationPredicate.parse(json.getAsJsonObject("when"), isScalarKey)
                        : AnimationPredicate.ALWAYS,
                json.has("weight") ? Math.max(1, json.get("weight").getAsInt()) : 1,
                json.has("cooldown") ? json.get("cooldown").getAsInt() : 0);
    }

    /**
     * Resolve to a concrete clip id for this species, or {@code null} if the
     * entry names no clip.
     *
     * @param speciesPrefix prepended to undotted names.
     */
    public String resolveClip(String speciesPrefix) {
        if (clip != null) {
            // A dotted clip is taken as a full id. Given prefix P, "run" becomes P + "run".
            return clip.contains(".") ? clip : speciesPrefix + clip;
        }
        // play is always prefixed, even if it contains a dot.
        if (play != null) return speciesPrefix + play;
        // A null result makes the entry ineligible in the pool pick.
        return null;
    }
}
