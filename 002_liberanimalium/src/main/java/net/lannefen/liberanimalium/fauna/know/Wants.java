package net.lannefen.liberanimalium.fauna.know;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A creature's unmet needs and the {@link Want} they resolve into. The shorter
 * constructors default {@link #tired} to 0, {@link #hunting} to null, {@link #playWant}
 * to 0 and {@link #rough} to false.
 */
public record Wants(float company, float boredom, float annoyance,
                    Want want, @Nullable java.util.UUID warnedAt,
                    float tired, @Nullable java.util.UUID hunting,
                    float playWant, boolean rough) {
    /** The five-argument shape: no tiredness and no hunt. */
    public Wants(float company, float boredom, float annoyance, Want want, @Nullable java.util.UUID warnedAt) {
        // Chains through the seven-argument shape, so both sets of defaults apply.
        this(company, boredom, annoyance, want, warnedAt, 0f, null);
    }

    /** The seven-argument shape: no play want, not rough. */
    public Wants(float company, float boredom, float annoyance, Want want, @Nullable java.util.UUID warnedAt,
                 float tired, @Nullable java.util.UUID hunting) {
        this(company, boredom, annoyance, want, warnedAt, tired, hunting, 0f, false);
    }

    /** The want a creature's needs resolve into. */
    public enum Want { NONE, HUNGRY, LONELY, PLAYFUL, RESTLESS, TIRED, THREATENED, CURIOUS }

    /**
     * Company and boredom at 1, annoyance 0, want NONE, nobody warned; the remaining fields take
     * the constructor defaults.
     */
    public static final Wants EAGER = new Wants(1f, 1f, 0f, Want.NONE, null);
}
