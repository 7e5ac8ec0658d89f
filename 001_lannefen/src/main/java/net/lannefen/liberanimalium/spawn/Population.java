/*
 * Keeps a saved book of the level's wild creatures, keyed by UUID, so members outside loaded
 * chunks still count. Census.of calls seen or forget for each loaded mob, then absent with the set
 * of loaded UUIDs. absent prunes rows and returns the survivors as census entries. Rows are
 * written to and read from the level's saved data, and every change marks the book dirty.
 */
package net.lannefen.liberanimalium.spawn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongPredicate;

import net.lannefen.liberanimalium.compat.Saved;
import net.lannefen.liberanimalium.compat.SavedBook;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Remembers the level's wild creatures across chunk unloads, so the census can still count
 * members that are out of sight.
 */
public final class Population extends SavedBook {
	static final String NAME = "faunaengine_population";

	public record Row(Census.Entry entry, boolean lasting, long seen) {
	}

	private final Map<UUID, Row> rows = new LinkedHashMap<>();

	public static Population of(ServerLevel level) {
		return Saved.getOrCreate(level.getDataStorage(), NAME, Population::new, Population::load);
	}

	public void seen(UUID id, Census.Entry entry, boolean lasting, long now) {
		// Stored entries are always wild and carry no age.
		Census.Entry kept = new Census.Entry(entry.host(), entry.type(), true, entry.roosted(),
			entry.position(), 0, entry.variant());
		// A second sighting of the same UUID replaces the row, which refreshes its position and
		// seen time.
		rows.put(id, new Row(kept, lasting, now));
		setDirty();
	}

	public void forget(UUID id) {
		if (rows.remove(id) != null)
			setDirty();
	}

	/**
	 * Remembered members that are not loaded. Drops those whose chunk is loaded (they are gone)
	 * and non-lasting ones that have likely despawned since last seen; returns the rest.
	 */
	public List<Census.Entry> absent(Collection<UUID> loaded, LongPredicate creaturesLoaded,
		long now, Function<String, SpawnSettings.Despawn> despawn) {
		List<Census.Entry> out = new ArrayList<>();
		// The removeIf predicate also fills out, so kept rows are returned in insertion order.
		boolean dropped = rows.entrySet().removeIf(e -> {
			if (loaded.contains(e.getKey()))
				return false;
			Row row = e.getValue();
			Vec3 at = row.entry().position();
			// The chunk is derived from the last seen position. If creatures are loaded there but
			// this UUID was not among them, the creature is treated as gone.
			if (creaturesLoaded.test(ChunkPos.asLong((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4)))
				return true;
			// Lasting rows never expire here. For example, with 6000 unwatched ticks and a chance
			// of 0.001 per tick, a row counts as gone about 693 ticks past 6000, when survival
			// first drops below one half.
			if (!row.lasting() && DespawnRule.likelyGone(now - row.seen(), despawn.apply(row.entry().host())))
				return true;
			out.add(row.entry());
			return false;
		});
		if (dropped)
			setDirty();
		return out;
	}

	public int size() {
		return rows.size();
	}

	public static Population load(CompoundTag tag) {
		Population population = new Population();
		ListTag list = tag.getList("Rows", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag r = list.getCompound(i);
			// Rows without an Id are skipped, since they cannot be keyed.
			if (!r.hasUUID("Id"))
				continue;
			Census.Entry entry = new Census.Entry(r.getString("H"), r.getString("T"), true,
				r.getBoolean("R"), new Vec3(r.getDouble("X"), r.getDouble("Y"), r.getDouble("Z")), 0,
				r.contains("V") ? r.getString("V") : null);
			population.rows.put(r.getUUID("Id"), new Row(entry, r.getBoolean("L"), r.getLong("S")));
		}
		return population;
	}

	@Override
	protected void write(CompoundTag tag) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Row> e : rows.entrySet()) {
			Census.Entry entry = e.getValue().entry();
			CompoundTag r = new CompoundTag();
			r.putUUID("Id", e.getKey());
			r.putString("H", entry.host());
			r.putString("T", entry.type());
			r.putBoolean("R", entry.roosted());
			r.putDouble("X", entry.position().x);
			r.putDouble("Y", entry.position().y);
			r.putDouble("Z", entry.position().z);
			// The variant is written only when present, and load reads a missing "V" back as null.
			if (entry.variant() != null)
				r.putString("V", entry.variant());
			r.putBoolean("L", e.getValue().lasting());
			r.putLong("S", e.getValue().seen());
			list.add(r);
		}
		tag.put("Rows", list);
	}
}
