/*
 * Fetches per-dimension saved data by key, creating it on first use.
 */
package net.lannefen.liberanimalium.compat.v21;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class SavedImpl {

    private SavedImpl() {}

    /**
     * Wraps load as the factory's loader that takes a tag and registries, handing it the tag. The
     * null data-fix type means stored data is not upgraded on load.
     */
    public static <T extends SavedData> T getOrCreate(DimensionDataStorage storage, String key, Supplier<T> create, Function<CompoundTag, T> load) {
        return storage.computeIfAbsent(new SavedData.Factory<T>(create, (tag, registries) -> load.apply(tag), null), key);
    }
}
