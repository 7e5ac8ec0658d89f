package net.lannefen.liberanimalium.compat;

import net.minecraft.network.syncher.EntityDataAccessor;

/**
 * Write-only sink for defining an entity's synced data values.
 */
public interface SyncedDataSink {

    /** Defines {@code accessor} with {@code initial} as its starting value. */
    <T> void define(EntityDataAccessor<T> accessor, T initial);
}
