package net.lannefen.liberanimalium.anim.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One blend layer in v2's {@code layers[]} stack.
 *
 * @param name       the layer's name.
 * @param mode       how it composes with the layers below.
 * @param mask       bone mask for this layer's write, or {@code null}.
 * @param transition ticks to blend this layer in; negative values become 0.
 * @param easing     the blend-in window's named ease curve, or {@code null}.
 */
public record LayerSpec(String name, Mode mode, String mask, int transition, String easing) {

    /** How a layer composes with what is already in the pose. */
    public enum Mode {
        /** Replace the pose on {@code mask}. */
        OVERRIDE,
        /** Add the channel on top. */
        ADDITIVE,
        /** Blend by weight. */
        WEIGHTED
    }

    public LayerSpec {
        // The clamp lives in the compact constructor, so it applies to direct construction as well
        // as to parse.
        if (transition < 0) transition = 0;
    }

    public static LayerSpec parse(JsonObject json) {
        // "name" is required here; parseAll only passes objects that have it.
        String name = json.get("name").getAsString();

        String modeWord = json.has("mode") ? json.get("mode").getAsString() : "override";
        // The match ignores case, and any other word, including a misspelling, falls back to
        // OVERRIDE.
        Mode mode = "additive".equalsIgnoreCase(modeWord) ? Mode.ADDITIVE
                : "weighted".equalsIgnoreCase(modeWord) ? Mode.WEIGHTED
                : Mode.OVERRIDE;

        String mask = json.has("mask") ? json.get("mask").getAsString() : null;

        int transition = 0;
        if (json.has("transition") && json.get("transition").isJsonPrimitive()) {
            // A non-primitive "transition" is ignored and stays 0.
            transition = json.get("transition").getAsInt();
        }

        // An explicit JSON null is treated like a missing key and gives null.
        String easing = json.has("easing") && !json.get("easing").isJsonNull()
                ? json.get("easing").getAsString() : null;

        return new LayerSpec(name, mode, mask, transition, easing);
    }

    /**
     * Canonicalize an {@code easing} value to its lookup key, or {@code null}:
     * lowercase and drop underscores, so {@code EaseInOutSine},
     * {@code ease_in_out_sine} and {@code easeinoutsine} all become
     * {@code easeinoutsine}.
     */
    public static String easingKey(String easing) {
        if (easing == null) return null;
        // Locale.ROOT keeps the key the same regardless of the default locale; the Turkish
        // dotted/dotless i is an example.
        return easing.toLowerCase(Locale.ROOT).replace("_", "");
    }

    public static List<LayerSpec> parseAll(JsonArray array) {
        if (array == null) return List.of();
        List<LayerSpec> out = new ArrayList<>();
        for (JsonElement el : array) {
            // Elements that are not objects, or that lack a name, are skipped without error.
            if (el.isJsonObject() && el.getAsJsonObject().has("name")) {
                out.add(parse(el.getAsJsonObject()));
            }
        }
        // The copy keeps the stack order.
        return List.copyOf(out);
    }
}
