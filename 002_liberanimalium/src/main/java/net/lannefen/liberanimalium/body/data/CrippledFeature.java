package net.lannefen.liberanimalium.body.data;

import java.util.Locale;

/**
 * A feature an injury can take out of a Fauna Body.
 */
public enum CrippledFeature {
    BREATH,
    SECONDARY_ABILITY,
    RUNNING,
    FLYING;

    /** Lang key for the effect ({@code liberanimalium.injury.<lower>}). */
    public static String key(CrippledFeature feature) {
        return "liberanimalium.injury." + feature.name().toLowerCase(Locale.ROOT);
    }

    /** Lang key for the refusal line, {@code liberanimalium.injury.refused.<lower>}. */
    public static String refusalKey(CrippledFeature feature) {
        return "liberanimalium.injury.refused." + feature.name().toLowerCase(Locale.ROOT);
    }
}
