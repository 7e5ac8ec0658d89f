package net.lannefen.liberanimalium.fauna.behavior;

/**
 * A behaviour that walks an ordered escalation ladder of rungs.
 * {@link Ladders} indexes each drive's rung names.
 */
public interface Laddered {
    /**
     * The name of the current rung.
     */
    String rungName();

    /**
     * Whether the current rung is a quiet one. Defaults to false.
     */
    default boolean quietRung() { return false; }
}
