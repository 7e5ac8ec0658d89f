package net.lannefen.liberanimalium.attack.light;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.lannefen.liberanimalium.compat.Saved;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World record of the light blocks placed for the {@link LightScribe}, one entry
 * per block, stored as packed {@link BlockPos#asLong()} longs.
 */
public final class LightScribeData extends SavedData {

	static final String NAME = "liberanimalium_lights";

	private static final String KEY = "lit";

	private final LongOpenHashSet lit = new LongOpenHashSet();

	/** The world's record, created empty if none is stored yet. */
	public static LightScribeData of(ServerLevel level) {
		return Saved.getOrCreate(level.getDataStorage(), NAME,
			LightScribeData::new, LightScribeData::load);
	}

	/**
	 * Merges a former record ({@code formerName}, data-storage id) into this
	 * level's record, then empties the former and marks it dirty.
	 */
	public static void absorb(ServerLevel levelKept, String formerName) {
		LightScribeData former = Saved.getOrCreate(levelKept.getDataStorage(), formerName,
			LightScribeData::new, LightScribeData::load);
		// An empty former record returns before this level's record is fetched, so nothing is
		// created or marked dirty.
		if (former.lit.isEmpty()) return;
		LightScribeData lit = of(levelKept);
		var it = former.lit.iterator();
		while (it.hasNext()) {
			long pos = it.nextLong();
			lit.add(pos);
		}
		// Clearing and marking dirty makes the former record save empty, so a later absorb of the
		// same name adds nothing.
		former.lit.clear();
		former.setDirty();
	}

	public static LightScribeData load(CompoundTag tag) {
		LightScribeData data = new LightScribeData();
		// The set drops duplicate entries in the stored array.
		for (long pos : tag.getLongArray(KEY)) data.lit.add(pos);
		return data;
	}

	public CompoundTag save(CompoundTag tag) {
		tag.putLongArray(KEY, lit.toLongArray());
		return tag;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		return save(tag);
	}

	/** Records a placed light block. */
	public void add(long pos) {
		// Only a real change marks the record dirty; re-adding a known position never triggers a
		// save.
		if (lit.add(pos)) setDirty();
	}

	/** Forgets a recorded light block. */
	public void remove(long pos) {
		if (lit.remove(pos)) setDirty();
	}

	public boolean contains(long pos) {
		return lit.contains(pos);
	}

	public int size() {
		return lit.size();
	}

	/**
	 * The recorded light blocks in chunk {@code (cx, cz)}. Returned as a snapshot
	 * so the caller can {@link #remove} entries while walking it.
	 */
	public LongList inChunk(int cx, int cz) {
		LongList out = new LongArrayList();
		var it = lit.iterator();
		while (it.hasNext()) {
			long pos = it.nextLong();
			// An arithmetic shift floors toward negative infinity, so x = -1 gives chunk -1 and x
			// = 17 gives chunk 1.
			if (BlockPos.getX(pos) >> 4 == cx && BlockPos.getZ(pos) >> 4 == cz) out.add(pos);
		}
		return out;
	}

	/** Snapshot of every recorded light block position. */
	public LongList all() {
		// A copy, so callers may add or remove while walking it.
		return new LongArrayList(lit);
	}
}
