package net.lannefen.liberanimalium.spawn;

import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.lannefen.liberanimalium.compat.Saved;
import net.lannefen.liberanimalium.compat.SavedBook;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Where the fauna have lived: a presence field over 64-block regions that decays over
 * time, saved with the level.
 */
public final class Dwelling extends SavedBook {
	static final String NAME = "faunaengine_dwelling";
	/** Regions are 64 blocks wide. */
	private static final int SHIFT = 6;

	/** cell → accumulated presence ticks, with the tick each cell was last stamped. */
	private final Long2FloatOpenHashMap presence = new Long2FloatOpenHashMap();
	private final Long2LongOpenHashMap stamped = new Long2LongOpenHashMap();

	public static Dwelling of(ServerLevel level) {
		return Saved.getOrCreate(level.getDataStorage(), NAME, Dwelling::new, Dwelling::load);
	}

	/** Adds ticks of presence to the region holding the point. */
	public void stay(double x, double z, long now, int ticks) {
		long cell = cell(region(x), region(z));
		// Existing presence is decayed to now before adding and then restamped. A stored value is
		// therefore always its value at its stamp.
		presence.put(cell, at(cell, now) + ticks);
		stamped.put(cell, now);
		setDirty();
	}

	/** True when a region near the point holds at least ticks of decayed presence. */
	public boolean lived(Vec3 point, double radius, long now, int ticks) {
		if (ticks <= 0 || presence.isEmpty())
			return false;
		int size = 1 << SHIFT;
		// A region counts when its centre lies within the radius plus half its diagonal.
		int reach = (int) Math.ceil(radius / size) + 1;
		int cx = region(point.x), cz = region(point.z);
		// 0.71 is a little over half of the square root of 2. For a 64-block region that adds
		// about 45.4 blocks.
		double within = radius + size * 0.71;
		for (int dx = -reach; dx <= reach; dx++)
			for (int dz = -reach; dz <= reach; dz++) {
				long cell = cell(cx + dx, cz + dz);
				if (presence.containsKey(cell)) {
					// The cast to double comes before multiplying, so large region indices cannot
					// overflow int.
					double ox = (double) (cx + dx) * size + size * 0.5 - point.x;
					double oz = (double) (cz + dz) * size + size * 0.5 - point.z;
					if (ox * ox + oz * oz > within * within)
						continue;
					if (at(cell, now) >= ticks)
						return true;
				}
			}
		return false;
	}

	/** Drops regions whose presence has decayed below 600 ticks. */
	public void flush(long now) {
		boolean dropped = false;
		ObjectIterator<Long2FloatMap.Entry> entries = presence.long2FloatEntrySet().iterator();
		while (entries.hasNext()) {
			Long2FloatMap.Entry entry = entries.next();
			// The key is removed from stamped as well, so both maps keep the same keys.
			if (at(entry.getLongKey(), now) < 600) {
				stamped.remove(entry.getLongKey());
				entries.remove();
				dropped = true;
			}
		}
		if (dropped)
			setDirty();
	}

	public int regions() {
		return presence.size();
	}

	/** Presence of a cell now: it halves every 168000 ticks since it was stamped. */
	private float at(long cell, long now) {
		float was = presence.get(cell);
		if (was <= 0)
			return 0;
		long elapsed = Math.max(0, now - stamped.get(cell));
		// Example: 1000 stamped 168000 ticks ago reads 500, and 336000 ago reads 250. Elapsed is
		// clamped at 0, so a stamp in the future never increases presence.
		return (float) (was * Math.pow(0.5, elapsed / 168_000.0));
	}

	private static int region(double coordinate) {
		// An arithmetic shift floors, so block -1 falls in region -1.
		return (int) Math.floor(coordinate) >> SHIFT;
	}

	private static long cell(int x, int z) {
		// Masking z stops its sign extension from overwriting x in the high 32 bits.
		return ((long) x << 32) | (z & 0xFFFFFFFFL);
	}

	public static Dwelling load(CompoundTag tag) {
		Dwelling book = new Dwelling();
		ListTag rows = tag.getList("Regions", Tag.TAG_COMPOUND);
		for (int i = 0; i < rows.size(); i++) {
			CompoundTag row = rows.getCompound(i);
			book.presence.put(row.getLong("C"), row.getFloat("P"));
			book.stamped.put(row.getLong("C"), row.getLong("T"));
		}
		return book;
	}

	@Override
	protected void write(CompoundTag tag) {
		ListTag rows = new ListTag();
		for (var entry : presence.long2FloatEntrySet()) {
			CompoundTag row = new CompoundTag();
			row.putLong("C", entry.getLongKey());
			row.putFloat("P", entry.getFloatValue());
			row.putLong("T", stamped.get(entry.getLongKey()));
			rows.add(row);
		}
		tag.put("Regions", rows);
	}
}
