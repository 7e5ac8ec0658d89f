/*
 * Fetches a dimension's saved data by id through the storage's own load-or-create lookup.
 */
package net.lannefen.liberanimalium.compat.v20;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Saved-data lookup, loading or creating the data on first access. */
public final class SavedImpl {
    private SavedImpl() {}

    public static <T extends SavedData> T getOrCreate(DimensionDataStorage storage, String id,
                                                      Supplier<T> factory, Function<CompoundTag, T> loader) {
        // The storage expects the loader, then the factory, then the id, which is a different
        // order from this method's parameters.
        return storage.m_164861_(loader, factory, id);
    }
}
