// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: only what this project calls.
// Keeps live SavedData by name; save() writes each dirty one's tag into an NBT store, and a storage built
// from that store (or reloaded()) loads them back through their factory, as a restart would.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final CompoundTag stored;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage() { this(new CompoundTag(), RegistryAccess.EMPTY); }

    public DimensionDataStorage(CompoundTag stored, HolderLookup.Provider registries) {
        this.stored = stored;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T existing = get(factory, name);
        if (existing != null) return existing;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData live = cache.get(name);
        if (live != null) return (T) live;
        if (stored.contains(name, 10)) {
            T loaded = factory.deserializer().apply(stored.getCompound(name).getCompound("data"), registries);
            if (loaded != null) cache.put(name, loaded);
            return loaded;
        }
        return null;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry's tag to the store and clears its dirty flag. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag file = new CompoundTag();
            file.put("data", e.getValue().save(new CompoundTag(), registries));
            stored.put(e.getKey(), file);
            e.getValue().setDirty(false);
        }
    }

    /** The NBT store: one compound per saved name, each holding its data under "data". */
    public CompoundTag storedData() { return stored; }

    /** Saves, then returns a new storage over a copy of the store, with nothing loaded yet. */
    public DimensionDataStorage reloaded() {
        save();
        return new DimensionDataStorage(stored.copy(), registries);
    }
}
