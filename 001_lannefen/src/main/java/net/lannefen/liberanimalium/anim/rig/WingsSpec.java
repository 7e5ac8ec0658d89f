package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

/**
 * Wings: the {@code wings} pass config's {@code dive_layer}, the layer name used while diving,
 * or null when absent.
 */
public record WingsSpec(String diveLayer) {

    public static final WingsSpec EMPTY = new WingsSpec(null);

    public static WingsSpec parse(JsonObject json) {
        if (json == null) return EMPTY;
        // An explicit JSON null is treated like an absent key. A number yields its text form, and
        // an object throws.
        String layer = json.has("dive_layer") && !json.get("dive_layer").isJsonNull()
                ? json.get("dive_layer").getAsString() : null;
        return new WingsSpec(layer);
    }
}
