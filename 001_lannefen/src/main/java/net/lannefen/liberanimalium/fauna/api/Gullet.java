package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

/** Eating, snatching and carrying food. */
public interface Gullet {

    /**
     * Eat an item stack; false if it could not be eaten.
     */
    boolean eatItem(final UUID item);

    default boolean chewing() {
        // False by default, so animals without an override never report chewing.
        return false;
    }

    /**
     * Take an item from its holder; false by default.
     */
    default boolean snatch(final UUID holder) {
        return false;
    }

    /** The loot this animal holds, or null. */
    @Nullable
    default UUID loot() {
        // The default holds nothing, and eatLoot likewise fails by default.
        return null;
    }

    /** Eat the held loot; false by default. */
    default boolean eatLoot() {
        return false;
    }

    /** Drop the held loot. */
    default void dropLoot() {
        // Nothing to spill.
    }

    /**
     * Pick up an item stack.
     *
     * @return whether it was taken.
     */
    default boolean takeItem(final UUID item) {
        return false;
    }

    /**
     * Does nothing by default.
     */
    default void stash() {}
}
