/*
 * Keeps the books for temporary light points, keyed by packed block position, without touching the
 * world. request adds a new point only if total capacity, a per-owner limit and a per-owner
 * minimum spacing all allow it. Asking again for a position already tracked just refreshes that
 * entry. The drain and expire methods remove matching entries and return them as Removed records,
 * so the caller can undo what it placed.
 */
package net.lannefen.liberanimalium.attack.light;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class LightLedger {
    /**
     * REJECTED stores nothing, while PLACED and REFRESHED both leave an entry at the position.
     */
    public enum Verdict { PLACED, REFRESHED, REJECTED }

    public static final class Entry {
        /**
         * owner is fixed at creation and is what the limits count. source can change on each
         * refresh and is what drainSource matches.
         */
        public final int owner;
        public int source;
        public int level;
        public int expiryTick;
        public Object replaced; // the block placed over (a BlockState); null if untouched — used to restore on revert

        Entry(int owner, int source, int level, int expiryTick) {
            this.owner = owner;
            this.source = source;
            this.level = level;
            this.expiryTick = expiryTick;
        }
    }

    public record Removed(long pos, Entry entry) {}

    private final Long2ObjectOpenHashMap<Entry> entries = new Long2ObjectOpenHashMap<>();
    private final int capacity;

    public LightLedger(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Overload in which the owner also serves as the source.
     */
    public Verdict request(long pos, int owner, int level, int expiryTick, int maxPerOwner, double spacing) {
        return request(pos, owner, owner, level, expiryTick, maxPerOwner, spacing);
    }

    public Verdict request(long pos, int owner, int source, int level, int expiryTick, int maxPerOwner, double spacing) {
        Entry existing = entries.get(pos);
        // Refresh runs before any limit check, so it is never rejected, even when the ledger is
        // full. Expiry and level only grow, while source is overwritten by the latest caller.
        if (existing != null) {
            existing.expiryTick = Math.max(existing.expiryTick, expiryTick);
            existing.level = Math.max(existing.level, level);
            existing.source = source;
            return Verdict.REFRESHED;
        }
        if (entries.size() >= capacity) {
            return Verdict.REJECTED;
        }
        // Each of these checks scans every entry, so a new request costs time linear in the ledger
        // size. A maxPerOwner of 0 rejects every new point.
        if (countOwned(owner) >= maxPerOwner) {
            return Verdict.REJECTED;
        }
        if (spacing > 0.0 && ownerHasNear(owner, pos, spacing)) {
            return Verdict.REJECTED;
        }
        entries.put(pos, new Entry(owner, source, level, expiryTick));
        return Verdict.PLACED;
    }

    public List<Removed> drainSource(int source) {
        List<Removed> out = new ArrayList<>();
        // Removing through the iterator lets entries drop out during the scan.
        ObjectIterator<Long2ObjectMap.Entry<Entry>> it = entries.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<Entry> e = it.next();
            if (e.getValue().source == source) {
                out.add(new Removed(e.getLongKey(), e.getValue()));
                it.remove();
            }
        }
        return out;
    }

    public void remove(long pos) {
        entries.remove(pos);
    }

    public Entry get(long pos) {
        return entries.get(pos);
    }

    public List<Removed> expire(int nowTick) {
        List<Removed> out = new ArrayList<>();
        ObjectIterator<Long2ObjectMap.Entry<Entry>> it = entries.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<Entry> e = it.next();
            // An entry expires on the tick equal to its expiryTick.
            if (e.getValue().expiryTick <= nowTick) {
                out.add(new Removed(e.getLongKey(), e.getValue()));
                it.remove();
            }
        }
        return out;
    }

    public List<Removed> drainAll() {
        // Entries are copied out before the map is cleared, so the caller still gets them.
        List<Removed> out = new ArrayList<>(entries.size());
        for (Long2ObjectMap.Entry<Entry> e : entries.long2ObjectEntrySet()) {
            out.add(new Removed(e.getLongKey(), e.getValue()));
        }
        entries.clear();
        return out;
    }

    public List<Removed> drainChunk(int chunkX, int chunkZ) {
        List<Removed> out = new ArrayList<>();
        ObjectIterator<Long2ObjectMap.Entry<Entry>> it = entries.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<Entry> e = it.next();
            long key = e.getLongKey();
            // An arithmetic shift by 4 floors, so x = -1 falls in chunk -1, not chunk 0.
            if ((BlockPos.getX(key) >> 4) == chunkX && (BlockPos.getZ(key) >> 4) == chunkZ) {
                out.add(new Removed(key, e.getValue()));
                it.remove();
            }
        }
        return out;
    }

    public int size() {
        return entries.size();
    }

    public int countOwned(int owner) {
        int n = 0;
        for (Entry e : entries.values()) {
            if (e.owner == owner) {
                n++;
            }
        }
        return n;
    }

    private boolean ownerHasNear(int owner, long pos, double spacing) {
        int x = BlockPos.getX(pos);
        int y = BlockPos.getY(pos);
        int z = BlockPos.getZ(pos);
        double r2 = spacing * spacing;
        for (Long2ObjectMap.Entry<Entry> e : entries.long2ObjectEntrySet()) {
            if (e.getValue().owner != owner) {
                continue;
            }
            long k = e.getLongKey();
            double dx = BlockPos.getX(k) - x;
            double dy = BlockPos.getY(k) - y;
            double dz = BlockPos.getZ(k) - z;
            // Compares squared distance strictly. With spacing 3, an owned point 2 blocks away on
            // two axes (8 < 9) blocks the request, but one exactly 3 blocks away (9) does not.
            if (dx * dx + dy * dy + dz * dz < r2) {
                return true;
            }
        }
        return false;
    }
}
