package net.lannefen.liberanimalium.body.stats.derivation;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.body.stats.PrimaryAttribute;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * One curve of the derivation table: a stat is a linear blend between two
 * anchors along one primary attribute, {@code at0} at 0 and {@code at100}
 * at 100.
 */
public record StatCurve(PrimaryAttribute stat, float at0, float at100) {

    /**
     * Blend between the anchors by the attribute's value over 100, clamped to
     * 0..1; a missing attribute counts as 0.
     */
    public float evaluate(Map<PrimaryAttribute, Float> effective) {
        // The attribute value over 100, held to 0..1. For example, 50 with at0 2 and at100 10
        // gives t 0.5 and a result of 6. Values below 0 or above 100 stay at the anchors.
        float t = Mth.clamp(effective.getOrDefault(stat, 0f) / 100f, 0f, 1f);
        return Mth.lerp(t, at0, at100);
    }

    private static final Set<String> KEYS = Set.of("stat", "at0", "at100");

    public static StatCurve parse(JsonObject obj) {
        // Any key other than stat, at0 and at100 fails the parse, so a misspelled anchor cannot go
        // unread.
        for (String key : obj.keySet())
            if (!KEYS.contains(key)) throw new JsonSyntaxException("stat curve key '" + key + "' is read by nothing");
        // The stat must spell a PrimaryAttribute constant exactly, or valueOf throws.
        return new StatCurve(PrimaryAttribute.valueOf(GsonHelper.getAsString(obj, "stat")),
                GsonHelper.getAsFloat(obj, "at0"), GsonHelper.getAsFloat(obj, "at100"));
    }
}
