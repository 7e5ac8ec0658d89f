package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

/**
 * Wing settings. {@code dive_layer} names an animation layer; absent, null or
 * empty means none.
 */
public record WingsSpec(String diveLayer) {
    public static final WingsSpec NONE = new WingsSpec(null);

    public static WingsSpec parse(JsonObject json) {
        if (json == null) return NONE;
        // An explicit JSON null is treated like an absent key.
        String layer = json.has("dive_layer") && !json.get("dive_layer").isJsonNull()
                ? json.get("dive_layer").getAsString()
                : null;
        // Empty names become null, so callers only need to test for null.
        return new WingsSpec(layer == null || layer.isEmpty() ? null : layer);
    }
}
