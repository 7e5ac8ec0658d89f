package net.lannefen.liberanimalium.chassis.component.command;

/**
 * The standing order a handler gives a fauna. {@link net.lannefen.liberanimalium.fauna.api.Order}
 * maps onto this by ordinal, so STAY, FOLLOW and FREE must keep this order.
 */
public enum Stance {
    /** Remain in place: rest by default, or patrol home. */
    STAY(Modifier.REST, Modifier.GUARD),
    /** Follow the handler: loosely by default, or at a tight heel. */
    FOLLOW(Modifier.TRAIL, Modifier.GUARD),
    /** No standing order: roam on the ground by default, or keep near the roost. */
    FREE(Modifier.GROUND, Modifier.GUARD);

    private static final Stance[] VALUES = values();

    private final Modifier defaultModifier;
    private final Modifier secondaryModifier;

    Stance(Modifier defaultModifier, Modifier secondaryModifier) {
        this.defaultModifier = defaultModifier;
        this.secondaryModifier = secondaryModifier;
    }

    public Modifier defaultModifier() {
        return defaultModifier;
    }

    public Modifier secondaryModifier() {
        return secondaryModifier;
    }

    /** Whether this stance can be carried out with {@code modifier}. */
    public boolean accepts(Modifier modifier) {
        return modifier == defaultModifier || modifier == secondaryModifier;
    }

    /** The next stance in cycle order, wrapping from FREE back to STAY. */
    public Stance next() {
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    /** The stance at {@code ordinal}; an unknown value reads as {@link #FREE}. */
    public static Stance fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : FREE;
    }
}
