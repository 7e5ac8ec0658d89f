package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * An endowment found through AnimalHandle.endowed. Only eatItem must be implemented. Every other
 * faculty refuses, returns null or does nothing unless overridden.
 */
public interface Gullet {

    /// Eat an item nearby.
    ///
    /// @param itemId the edible item
    /// @return whether the stomach took it
    boolean eatItem(UUID itemId);

    /// Snatch an item from whoever holds it. Default: refuses.
    ///
    /// @param holder the one carrying the item
    /// @return whether the snatch happened
    default boolean snatch(UUID holder) {
        return false;
    }

    /// @return the id of the loot held, or null. Default: null.
    default @Nullable UUID loot() {
        return null;
    }

    /// Eat the loot held.
    ///
    /// @return whether it was eaten. Default: false.
    default boolean eatLoot() {
        return false;
    }

    /// Drop the loot held. Default: no-op.
    default void dropLoot() {
    }

    /// Pick up an item.
    ///
    /// @param entityId the item entity
    /// @return whether the item was taken. Default: false.
    default boolean takeItem(UUID entityId) {
        return false;
    }

    /// Stash what is held. Default: no-op.
    default void stash() {
    }
}
