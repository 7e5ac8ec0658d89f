package net.lannefen.liberanimalium.roost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The data every roost keeps.
 *
 * <p>Which animals this roost counts as its own, when it last saw each, who placed it, its
 * footprint, and who last drove an occupant out and when. It decides nothing itself.
 */
public final class RoostLedger {
    /**
     * Keys stay in claim order; re-putting an existing key keeps its place. Values are game times
     * of the last sighting, 0 when never recorded.
     */
    private final Map<UUID, Long> occupants = new LinkedHashMap<>();
    @Nullable private UUID placedBy;
    @Nullable private BlockPos footprintMin;
    @Nullable private BlockPos footprintMax;
    @Nullable private UUID conqueror;
    private long conqueredAt;

    // ── Occupants ─────────────────────────────────────────────────────────────

    /** Every creature this roost counts as its own. */
    public List<UUID> occupants() {
        // A copy, so callers may release occupants while iterating.
        return List.copyOf(occupants.keySet());
    }

    public boolean holds(UUID fauna) {
        return occupants.containsKey(fauna);
    }

    public int count() {
        return occupants.size();
    }

    void add(UUID fauna, long now) {
        occupants.put(fauna, now);
    }

    boolean remove(UUID fauna) {
        return occupants.remove(fauna) != null;
    }

    /** Updates the last-seen time of an occupant. */
    void seen(UUID fauna, long now) {
        // Never adds an id that is not already held.
        occupants.computeIfPresent(fauna, (id, prior) -> now);
    }

    /** Gives entries without a positive last-seen time the current time. */
    void stampUnseen(long now) {
        // Zero or negative means never seen; load gives 0 to entries saved without "Seen".
        // Example: at 5000, an entry of 0 becomes 5000 and one of 4000 stays.
        occupants.replaceAll((id, prior) -> prior > 0L ? prior : now);
    }

    /** The ids not seen since {@code before}. */
    List<UUID> unseenSince(long before) {
        List<UUID> out = new ArrayList<>();
        occupants.forEach((id, seen) -> {
            // Strict: an entry seen exactly at before is kept.
            if (seen < before) {
                out.add(id);
            }
        });
        return out;
    }

    // ── Owner and footprint ───────────────────────────────────────────────────

    /** The player who placed this, or null for a generated roost. */
    @Nullable
    public UUID placedBy() {
        return placedBy;
    }

    void setPlacedBy(@Nullable UUID player) {
        placedBy = player;
    }

    /** The creature who last forced another out of here, however long ago. */
    @Nullable
    public UUID conqueror() {
        return conqueror;
    }

    /**
     * 0 when no conquest has been recorded.
     */
    public long conqueredAt() {
        return conqueredAt;
    }

    void setConquest(UUID winner, long at) {
        conqueror = winner;
        conqueredAt = at;
    }

    @Nullable
    public BlockPos footprintMin() {
        return footprintMin;
    }

    @Nullable
    public BlockPos footprintMax() {
        return footprintMax;
    }

    void setFootprint(@Nullable BlockPos min, @Nullable BlockPos max) {
        footprintMin = min;
        footprintMax = max;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        occupants.forEach((id, seen) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            entry.putLong("Seen", seen);
            list.add(entry);
        });
        tag.put("Occupants", list);
        if (placedBy != null) {
            tag.putUUID("PlacedBy", placedBy);
        }
        // Saved only when both corners are set; a lone corner is dropped.
        if (footprintMin != null && footprintMax != null) {
            tag.putLong("FootprintMin", footprintMin.asLong());
            tag.putLong("FootprintMax", footprintMax.asLong());
        }
        if (conqueror != null) {
            tag.putUUID("Conqueror", conqueror);
            tag.putLong("ConqueredAt", conqueredAt);
        }
    }

    public void load(CompoundTag tag) {
        occupants.clear();
        for (Tag t : tag.getList("Occupants", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            // Entries without an id are skipped.
            if (entry.hasUUID("Id")) {
                occupants.put(entry.getUUID("Id"), entry.getLong("Seen"));
            }
        }
        placedBy = tag.hasUUID("PlacedBy") ? tag.getUUID("PlacedBy") : null;
        if (tag.contains("FootprintMin") && tag.contains("FootprintMax")) {
            footprintMin = BlockPos.of(tag.getLong("FootprintMin"));
            footprintMax = BlockPos.of(tag.getLong("FootprintMax"));
        } else {
            footprintMin = null;
            footprintMax = null;
        }
        conqueror = tag.hasUUID("Conqueror") ? tag.getUUID("Conqueror") : null;
        // Reads 0 when no conquest was saved.
        conqueredAt = tag.getLong("ConqueredAt");
    }
}
