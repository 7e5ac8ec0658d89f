package net.lannefen.liberanimalium.fauna.api;

/**
 * The kinds of intent a {@link Relation} edge can express toward another kind.
 */
public enum RelationType {
    /** Prey. */
    EATS,
    /** Something to run from. */
    AFRAID,
    /** A competitor. */
    RIVAL,
    /** Hostile. */
    ATTACKS,
    /** Cooperative: a kind to keep with. */
    PACK,
    /** A kind to play with. */
    PLAYS_WITH,
    /** A kind whose presence is unsettling. */
    UNCOMFORTABLE,
    /** This target never moves the brain. */
    IGNORES
}
