package net.lannefen.liberanimalium.chassis.component.command;

/**
 * How a {@link Stance} is carried out. Each stance accepts two of these: its default and its
 * secondary. Ordinals are saved and sent over the wire, so the order must not change.
 */
public enum Modifier {
    /** FREE: roam on the ground only. */
    GROUND,
    /** STAY: patrol home; FOLLOW: tight heel; FREE: keep near the roost. */
    GUARD,
    /** STAY: sit and rest. */
    REST,
    /** FOLLOW: loose follow. */
    TRAIL;

    private static final Modifier[] VALUES = values();

    /** The modifier at {@code ordinal}; an unknown value reads as {@link #GROUND}. */
    public static Modifier fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : GROUND;
    }
}
