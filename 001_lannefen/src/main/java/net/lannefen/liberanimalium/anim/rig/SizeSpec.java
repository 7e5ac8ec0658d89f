package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

/**
 * Body size: the {@code size} pass config's {@code multiplier}, 1 when absent.
 */
public record SizeSpec(float multiplier) {

    public static final SizeSpec DEFAULT = new SizeSpec(1f);

    public static SizeSpec parse(JsonObject json) {
        // With no size config the multiplier is 1.
        if (json == null) return DEFAULT;
        // A multiplier that is not a primitive falls back to 1. A non-numeric string makes
        // getAsFloat throw.
        return new SizeSpec(json.has("multiplier") && json.get("multiplier").isJsonPrimitive()
                ? json.get("multiplier").getAsFloat() : DEFAULT.multiplier);
    }
}
