package net.lannefen.liberanimalium.fauna.api;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A signed attitude - how a thing of one tag makes a thing of another tag feel: craving, like, neutral, dislike, hate, or respect.
 *
 * <p>Unknown names never throw: {@link #parse(String)} degrades them silently to {@link #NEUTRAL}.
 */
public enum Valence {
    /** Driven to seek / consume. */
    CRAVES,
    /** Drawn toward; pulls approach above neutral. */
    LIKES,
    /** No opinion - the default, and the floor for an unknown name. */
    NEUTRAL,
    /** Mildly averse; shies away. */
    DISLIKES,
    /** Strongly repulsed - the far end of the scale. */
    HATES,
    /** Deference rather than appetite or aversion. */
    RESPECTS;

    /**
     * The 0..1 weight this valence carries: craving pulls hard, hating repels hard, neutral sits dead centre, likes and dislikes lean either way.
     *
     * <p>{@code RESPECTS} sits at the neutral baseline.
     */
    public float weight() {
        // Lower weight means stronger aversion. The steps are a quarter apart, so CRAVES and HATES
        // sit 0.5 either side of the 0.5 centre.
        return switch (this) {
            case CRAVES -> 1.0F;
            case LIKES -> 0.75F;
            case NEUTRAL, RESPECTS -> 0.5F;
            case DISLIKES -> 0.25F;
            case HATES -> 0.0F;
        };
    }

    /** The weight for a possibly-absent valence - null is treated as {@link #NEUTRAL}. */
    public static float weightOf(@Nullable Valence valence) {
        // A null valence weighs the same as NEUTRAL, 0.5, so a caller can pass an unset valence
        // without checking for null first.
        return (valence == null ? NEUTRAL : valence).weight();
    }

    /**
     * Resolves a token to a valence, tolerant of case and surrounding whitespace, failing soft to {@link #NEUTRAL}.
     *
     * @param raw a valence name as authored (may be null)
     * @return the matching valence, else {@link #NEUTRAL} for a null or unknown name
     */
    public static Valence parse(String raw) {
        if (raw == null) return NEUTRAL;
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale. Trimming first
            // means an input like " likes " still resolves to LIKES.
            return Valence.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            // valueOf throws IllegalArgumentException for a name that matches no constant. Any
            // such name becomes NEUTRAL rather than an error.
            return NEUTRAL;
        }
    }
}
