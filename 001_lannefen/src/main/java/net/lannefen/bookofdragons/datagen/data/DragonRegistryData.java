/*
 * Keeps the world-wide record of tamed dragons in two indexes, by dragon id and by owner id.
 * Alongside them it holds a stable of dragons stored as saved tags and a set of paint marks. The
 * registry methods update both indexes together. Each change that actually happens calls setDirty,
 * so the game writes the data back through save. load rebuilds both indexes from the single
 * Dragons list. get always resolves the instance from the Overworld's data storage, so every
 * dimension shares one copy.
 */
package net.lannefen.bookofdragons.datagen.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.compat.Saved;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * World-level SavedData that holds the registry of all tamed dragons.
 * Persisted once per Overworld dimension. Shared across players but lets you look up by owner.
 */
public class DragonRegistryData extends SavedData {

    /**
     * Key passed to Saved.getOrCreate to find this data in the Overworld's storage.
     */
    private static final String DATA_NAME = "bookofdragons_registry";

    /**
     * Both maps hold the same entry objects; only dragonsByUUID is saved, and the owner index is
     * derived from it again on load.
     */
    private final Map<UUID, List<DragonRegistryEntry>> dragonsByOwner = new ConcurrentHashMap<>();
    private final Map<UUID, DragonRegistryEntry> dragonsByUUID = new ConcurrentHashMap<>();

    /**
     * A dragon taken out of the world, kept with its owner, name and saved
     * data in {@code body} until it is taken back out.
     */
    public record Stored(java.util.UUID dragon, java.util.UUID owner, String name,
                         net.minecraft.nbt.CompoundTag body) {}

    /**
     * Insertion-ordered, so stored dragons save and list in the order they were first stored. The
     * synchronized wrapper requires holding its lock while iterating, which saveStable and
     * storedOf do.
     */
    private final Map<java.util.UUID, Stored> stable = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Paint marks on dragons; every change marks this data dirty so it is saved. */
    private final PaintMarks painted = new PaintMarks(this::setDirty);

    /**
     * The empty constructor serves a world with no saved data, and load reads back an existing
     * one.
     */
    public static DragonRegistryData get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        return Saved.getOrCreate(storage, DATA_NAME, DragonRegistryData::new, DragonRegistryData::load);
    }

    public static DragonRegistryData load(CompoundTag tag) {
        DragonRegistryData data = new DragonRegistryData();
        // getList yields an empty list when the key is missing or of another type, so a tag
        // without Dragons loads an empty registry.
        ListTag dragonList = tag.getList("Dragons", Tag.TAG_COMPOUND);

        for (int i = 0; i < dragonList.size(); i++) {
            CompoundTag dragonTag = dragonList.getCompound(i);
            DragonRegistryEntry entry = DragonRegistryEntry.load(dragonTag);

            // If the list holds a dragon id twice, dragonsByUUID keeps the later entry while the
            // owner list keeps both.
            data.dragonsByUUID.put(entry.getDragonUUID(), entry);
            data.dragonsByOwner
                    .computeIfAbsent(entry.getOwnerUUID(), k -> new ArrayList<>())
                    .add(entry);
        }

        ListTag stableList = tag.getList("Stable", Tag.TAG_COMPOUND);
        for (int i = 0; i < stableList.size(); i++) {
            CompoundTag kept = stableList.getCompound(i);
            java.util.UUID id = kept.getUUID("Dragon");
            data.stable.put(id, new Stored(id, kept.getUUID("Owner"),
                    kept.getString("Name"), kept.getCompound("Body")));
        }

        data.painted.load(tag.getList("Painted", Tag.TAG_COMPOUND));

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag dragonList = new ListTag();

        // The owner index is not written; load rebuilds it from these entries.
        for (DragonRegistryEntry entry : dragonsByUUID.values()) {
            dragonList.add(entry.save());
        }

        tag.put("Dragons", dragonList);
        tag.put("Stable", saveStable());
        tag.put("Painted", painted.save());
        return tag;
    }

    private ListTag saveStable() {
        ListTag list = new ListTag();
        synchronized (stable) {
            for (Stored kept : stable.values()) {
                CompoundTag tag = new CompoundTag();
                tag.putUUID("Dragon", kept.dragon());
                tag.putUUID("Owner", kept.owner());
                tag.putString("Name", kept.name());
                tag.put("Body", kept.body());
                list.add(tag);
            }
        }
        return list;
    }

    // ===== Paint =====
    public PaintMarks painted() {
        return painted;
    }

    // ===== Stable =====
    public void store(Stored kept) {
        // An earlier entry for the same dragon is replaced but keeps its original position.
        stable.put(kept.dragon(), kept);
        setDirty();
    }

    /** Removes and returns the stored dragon, or null when none is stored. */
    @Nullable
    public Stored take(java.util.UUID dragon) {
        Stored kept = stable.remove(dragon);
        if (kept != null) setDirty();
        return kept;
    }

    public boolean isStored(java.util.UUID dragon) {
        return stable.containsKey(dragon);
    }

    public List<Stored> storedOf(java.util.UUID owner) {
        synchronized (stable) {
            // Returns an unmodifiable snapshot taken under the lock, so later stores or takes
            // don't change it.
            return stable.values().stream().filter(kept -> kept.owner().equals(owner)).toList();
        }
    }

    /**
     * No check for an existing id is made. Registering the same dragon twice replaces it in
     * dragonsByUUID but adds a second entry to the owner list.
     */
    public void registerDragon(DragonRegistryEntry entry) {
        UUID dragonUUID = entry.getDragonUUID();
        UUID ownerUUID = entry.getOwnerUUID();

        dragonsByUUID.put(dragonUUID, entry);
        dragonsByOwner
                .computeIfAbsent(ownerUUID, k -> new ArrayList<>())
                .add(entry);

        setDirty();
    }

    public void updateDragon(UUID dragonUUID, DragonRegistryEntry updatedEntry) {
        DragonRegistryEntry existing = dragonsByUUID.get(dragonUUID);
        // An update for an id that was never registered is ignored, not added, and nothing is
        // marked dirty.
        if (existing != null) {
            // Keep the original tamedAt
            updatedEntry.setTamedAt(existing.getTamedAt());

            // Re-index under the (possibly changed) owner
            List<DragonRegistryEntry> ownerDragons =
                    dragonsByOwner.get(existing.getOwnerUUID());
            if (ownerDragons != null) {
                // Matching by id rather than by object removes every entry for this dragon from
                // the old owner's list. This holds even when it is the same owner.
                ownerDragons.removeIf(e -> e.getDragonUUID().equals(dragonUUID));
            }

            dragonsByUUID.put(dragonUUID, updatedEntry);
            dragonsByOwner
                    .computeIfAbsent(updatedEntry.getOwnerUUID(), k -> new ArrayList<>())
                    .add(updatedEntry);

            setDirty();
        }
    }

    public void removeDragon(UUID dragonUUID) {
        DragonRegistryEntry entry = dragonsByUUID.remove(dragonUUID);
        if (entry != null) {
            List<DragonRegistryEntry> ownerDragons =
                    dragonsByOwner.get(entry.getOwnerUUID());
            if (ownerDragons != null) {
                ownerDragons.removeIf(e -> e.getDragonUUID().equals(dragonUUID));
                // Owners left with no dragons are dropped from the index, so getDragonsByOwner
                // falls back to its empty default.
                if (ownerDragons.isEmpty()) {
                    dragonsByOwner.remove(entry.getOwnerUUID());
                }
            }
            setDirty();
        }
    }

    public List<DragonRegistryEntry> getDragonsByOwner(UUID ownerUUID) {
        // A copy is returned, so callers may change or walk it freely. An unknown owner gives an
        // empty list.
        return new ArrayList<>(dragonsByOwner.getOrDefault(ownerUUID, Collections.emptyList()));
    }

    /**
     * Null when the id isn't registered.
     */
    public DragonRegistryEntry getDragon(UUID dragonUUID) {
        return dragonsByUUID.get(dragonUUID);
    }

    public boolean hasDragon(UUID dragonUUID) {
        return dragonsByUUID.containsKey(dragonUUID);
    }
}
