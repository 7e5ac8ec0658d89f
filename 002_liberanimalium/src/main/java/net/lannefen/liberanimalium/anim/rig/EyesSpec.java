package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.GsonHelper;

/**
 * The eye look: which texture pupils track the target, their range and travel, and the narrow and wide
 * scale pairs.
 */
public record EyesSpec(List<String> pupils, float range, float travel,
                       float[] narrow, float[] wide) {
    /**
     * Range and travel match the parse defaults, but the scale pairs are {1, 1} here. A parsed
     * sheet that omits narrow and wide gets {0.30, 1} and {2, 1.15}.
     */
    public static final EyesSpec EMPTY = new EyesSpec(List.of(), 30, 1,
            new float[]{1, 1}, new float[]{1, 1});

    /** A sheet with no pupils has no eye look at all. */
    public boolean isEmpty() {
        return pupils.isEmpty();
    }

    public static EyesSpec parse(JsonObject json) {
        if (json == null) return EMPTY;
        List<String> pupils = new ArrayList<>();
        // A pupils value that is not a list leaves no pupils, and isEmpty then reports no eye
        // look.
        if (json.has("pupils") && json.get("pupils").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("pupils")) pupils.add(e.getAsString());
        return new EyesSpec(List.copyOf(pupils),
                GsonHelper.getAsFloat(json, "range", 30),
                GsonHelper.getAsFloat(json, "travel", 1),
                pair(json, "narrow", 0.30f, 1f),
                pair(json, "wide", 2f, 1.15f));
    }

    private static float[] pair(JsonObject json, String key, float width, float length) {
        if (json.has(key) && json.get(key).isJsonArray()) {
            JsonArray a = json.getAsJsonArray(key);
            // A one-element list sets the width and keeps the default length.
            return new float[]{a.get(0).getAsFloat(), a.size() > 1 ? a.get(1).getAsFloat() : length};
        }
        return new float[]{width, length};
    }
}
