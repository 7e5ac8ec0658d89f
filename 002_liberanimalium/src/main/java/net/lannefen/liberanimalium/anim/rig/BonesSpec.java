package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

import java.util.List;

import net.lannefen.liberanimalium.util.SpecReader;

/**
 * Parsed bone roles of one species spec: the head and nose bone names. A missing spec object
 * yields {@link #DEFAULT}, with both lists empty.
 */
public record BonesSpec(List<String> head, List<String> nose) {
    public static final BonesSpec DEFAULT = new BonesSpec(List.of(), List.of());

    /**
     * Only a null object yields DEFAULT; an object lacking "head" or "nose" is handled by
     * SpecReader.strings.
     */
    public static BonesSpec parse(final JsonObject json) {
        if (json == null) {
            return DEFAULT;
        }
        return new BonesSpec(
                SpecReader.strings(json, "head"),
                SpecReader.strings(json, "nose"));
    }
}
