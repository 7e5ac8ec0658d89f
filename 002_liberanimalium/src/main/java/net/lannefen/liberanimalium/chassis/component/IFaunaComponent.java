package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;

/**
 * One runtime aspect of a {@link FaunaBase} instance — a self-contained unit holding one
 * entity-level concern, attached to the body and driven by its hooks.
 *
 * <p>All hooks except {@link #onAttach} default to no-ops, so a component implements only what its
 * concern actually needs.
 */
public interface IFaunaComponent {

    /** Called when the component is attached to the body. */
    void onAttach(FaunaBase body);

    /** Per-tick, server-side work. Default no-op. */
    default void serverTick() {}

    /** Per-tick, client-side work. Default no-op. */
    default void clientTick() {}

    /** Persist this component's state onto the body's save tag. Default no-op. */
    default void save(CompoundTag tag) {}

    /** Restore this component's state from the body's save tag. Default no-op. */
    default void load(CompoundTag tag) {}

    /** Called when a synched key on the body updates. Default no-op. */
    default void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
}
