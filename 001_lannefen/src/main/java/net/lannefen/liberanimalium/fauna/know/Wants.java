package net.lannefen.liberanimalium.fauna.know;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * An animal's live drives — its moment-to-moment wants. Kept separate from durable knowledge and memory: a want is a
 * transient urge that rises and falls with contact and need.
 */
public record Wants(float company, float boredom, float annoyance,
                    Wants.Want want, @Nullable UUID warnedAt,
                    float tired, @Nullable UUID hunting,
                    float playWant, boolean rough,
                    @Nullable UUID begging, boolean laden,
                    @Nullable UUID approaching, @Nullable UUID sniffing) {
    /** Constructor for callers that carry no approach or sniff target. */
    public Wants(float company, float boredom, float annoyance,
                 Want want, @Nullable UUID warnedAt, float tired,
                 @Nullable UUID hunting, float playWant, boolean rough,
                 @Nullable UUID begging, boolean laden) {
        // Each shorter constructor chains to the next longer one and fills only its own missing
        // trailing fields. Here approaching and sniffing are null.
        this(company, boredom, annoyance, want, warnedAt,
                tired, hunting, playWant, rough, begging, laden,
                null, null);
    }

    /** Constructor for callers that carry no begging target and are not laden. */
    public Wants(float company, float boredom, float annoyance,
                 Want want, @Nullable UUID warnedAt, float tired,
                 @Nullable UUID hunting, float playWant, boolean rough) {
        // begging is null and laden is false.
        this(company, boredom, annoyance, want, warnedAt,
                tired, hunting, playWant, rough, null, false);
    }

    /** Constructor for callers that carry no play state. */
    public Wants(float company, float boredom, float annoyance,
                 Want want, @Nullable UUID warnedAt, float tired,
                 @Nullable UUID hunting) {
        // playWant is 0 and rough is false.
        this(company, boredom, annoyance, want, warnedAt,
                tired, hunting, 0f, false);
    }
    /** Constructor for callers that carry neither tiredness nor a hunting target. */
    public Wants(float company, float boredom, float annoyance,
                 Want want, @Nullable UUID warnedAt) {
        // tired is 0 and hunting is null; the chain then supplies every remaining default.
        this(company, boredom, annoyance, want, warnedAt,
                0f, null);
    }

    /**
     * Full company and boredom, no annoyance, Want.NONE, and every other field at its chain
     * default.
     */
    public static final Wants EAGER = new Wants(1f, 1f, 0f, Want.NONE, null);

    /** The named read of the state. */
    public enum Want {NONE, HUNGRY, LONELY, PLAYFUL, RESTLESS, TIRED, THREATENED, CURIOUS}
}
