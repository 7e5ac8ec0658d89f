package net.lannefen.liberanimalium.compat;

import java.util.function.Function;
import java.util.function.Supplier;

import net.lannefen.liberanimalium.compat.v21.SavedImpl;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Get-or-create of per-level persistent data. One call on this version, with the version
 * difference confined to {@code v21/SavedImpl}.
 */
public final class Saved {

    private Saved() {
    }

    /**
     * Returns the existing {@code T} saved under {@code name} in the level's storage, creating it
     * with {@code create} on first use. {@code load} rebuilds the instance from the persisted NBT
     * on later loads.
     */
    public static <T extends SavedData> T getOrCreate(DimensionDataStorage storage, String name,
            Supplier<T> create, Function<CompoundTag, T> load) {
        // The storage hands the loader a registry lookup as well; SavedImpl drops it, so {@code
        // load} receives only the tag and needs no registry access.
        return SavedImpl.getOrCreate(storage, name, create, load);
    }
}
