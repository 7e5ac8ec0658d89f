package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.lannefen.liberanimalium.util.SpecReader;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where a carried item sits: the {@code carry} pass config's {@code bone} (none means the head
 * bones), an {@code offset} in pixels and a {@code rotation} in degrees, each three numbers, and
 * the item's {@code scale}.
 */
public record CarrySpec(@Nullable String bone, Vec3 offset, Vec3 rotation, float scale) {

    /** No carry bone, no offset or turn, scale 1. */
    public static final CarrySpec DEFAULT = new CarrySpec(null, Vec3.ZERO, Vec3.ZERO, 1f);

    public static CarrySpec parse(JsonObject json) {
        // With no carry config the item sits in the head at its own size.
        if (json == null) return DEFAULT;
        return new CarrySpec(SpecReader.string(json, "bone"),
                vec(json, "offset"), vec(json, "rotation"),
                SpecReader.numF(json, "scale", DEFAULT.scale));
    }

    /** Three numbers, or zero when the key is absent or not a list of three. */
    private static Vec3 vec(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray()) return Vec3.ZERO;
        JsonArray arr = json.getAsJsonArray(key);
        if (arr.size() != 3) return Vec3.ZERO;
        return new Vec3(arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble());
    }
}
