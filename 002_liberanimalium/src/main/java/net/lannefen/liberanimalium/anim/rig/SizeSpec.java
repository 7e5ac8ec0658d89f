package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** The {@code size} pass's data: a per-stage scale ladder and a multiplier
 *  applied on top. */
public record SizeSpec(List<Float> stages, float multiplier) {
    /** The default ladder, no extra multiplier. */
    public static final SizeSpec DEFAULT = new SizeSpec(
            List.of(0.4f, 0.75f, 1.0f, 1.25f), 1.0f);

    public SizeSpec {
        // A null or empty ladder falls back to the default four stages. The copy keeps the ladder
        // immutable.
        stages = stages == null || stages.isEmpty()
                ? List.of(0.4f, 0.75f, 1.0f, 1.25f)
                : List.copyOf(stages);
    }

    /** Scale for a stage times the multiplier; stages outside the ladder
     *  take 1.0 as their base. */
    public float scaleFor(int stage) {
        // With 4 stages and multiplier 2: stage 1 gives 0.75×2 = 1.5, and stage 7 gives 1.0×2 =
        // 2.0.
        float base = stage >= 0 && stage < stages.size() ? stages.get(stage) : 1.0f;
        return base * multiplier;
    }

    public static SizeSpec parse(JsonObject json) {
        if (json == null) {
            return DEFAULT;
        }
        List<Float> stages = new ArrayList<>();
        if (json.has("stages") && json.get("stages").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("stages")) {
                // Non-primitive entries are skipped. A non-numeric primitive throws
                // NumberFormatException.
                if (el.isJsonPrimitive()) {
                    stages.add(el.getAsFloat());
                }
            }
        }
        // The multiplier is not range-checked. A value of 0 scales every stage to 0.
        float multiplier = json.has("multiplier") && json.get("multiplier").isJsonPrimitive()
                ? json.get("multiplier").getAsFloat() : DEFAULT.multiplier;
        return new SizeSpec(stages.isEmpty() ? DEFAULT.stages : stages, multiplier);
    }
}
