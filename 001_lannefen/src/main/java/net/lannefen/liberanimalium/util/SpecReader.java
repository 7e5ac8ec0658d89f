package net.lannefen.liberanimalium.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Lenient key readers for the rig and body specs: a key that is absent, or that holds the wrong
 * kind of value, reads as the given fallback (or as nothing) instead of failing the parse. The
 * specs report their own problems; these only fetch values.
 */
public final class SpecReader {
    private SpecReader() {}

    /** The number under {@code key}, or {@code fallback} when it is absent or not a number. */
    public static double num(@Nullable JsonObject json, String key, double fallback) {
        JsonElement element = json == null ? null : json.get(key);
        // A quoted "1" is not a number here and reads as the fallback.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        return element.getAsDouble();
    }

    /** {@link #num} as a float. */
    public static float numF(@Nullable JsonObject json, String key, float fallback) {
        return (float) num(json, key, fallback);
    }

    /** The text under {@code key}, or {@code null} when it is absent or not a primitive. */
    @Nullable
    public static String string(@Nullable JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        // Any primitive is taken as text, so a number 3 reads as "3".
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * The list of names under {@code key}, in order; empty when the key is absent or not an array.
     * Entries that are not primitives are left out. The list is immutable.
     */
    public static List<String> strings(@Nullable JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        if (element == null || !element.isJsonArray()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            if (entry.isJsonPrimitive()) {
                out.add(entry.getAsString());
            }
        }
        return List.copyOf(out);
    }

    /** The object under {@code key}, or {@code null} when it is absent or not an object. */
    @Nullable
    public static JsonObject object(@Nullable JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** The boolean under {@code key}, or {@code fallback} when it is absent or not a boolean. */
    public static boolean flag(@Nullable JsonObject json, String key, boolean fallback) {
        JsonElement element = json == null ? null : json.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            return fallback;
        }
        return element.getAsBoolean();
    }
}
