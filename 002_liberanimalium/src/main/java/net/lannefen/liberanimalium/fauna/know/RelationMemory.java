package net.lannefen.liberanimalium.fauna.know;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Who this animal holds a standing with—and how the holding fades.
 * <p>
 * Next to each standing the species' own stance toward that entity may be kept. Only negative standings fade, only
 * while out of sight, and only down to the species stance when it is of the same type.
 * </p>
 */
public final class RelationMemory {

	private final Map<UUID, Relation> standings = new HashMap<>();

	/** The species' own stance toward that entity. */
	private final Map<UUID, Relation> species = new HashMap<>();

	@Nullable
	public Relation of(final UUID who) {
		return standings.get(who);
	}

	/**
	 * Hold {@code standing} toward {@code who}, with the species stance when given. Past sixteen standings the weakest
	 * other one is forgotten.
	 */
	void remember(final UUID who, final Relation standing, @Nullable final Relation speciesStance) {
		standings.put(who, standing);
		// A null stance keeps any stance already held for who.
		if (speciesStance != null)
			species.put(who, speciesStance);
		if (standings.size() <= BendTuning.REMEMBERED_INDIVIDUALS)
			return;
		UUID weakest = null;
		float weakestIntensity = Float.MAX_VALUE;
		for (Map.Entry<UUID, Relation> e : standings.entrySet()) {
			// The standing just remembered is never the one forgotten.
			if (e.getKey().equals(who))
				continue;
			if (e.getValue().intensity() < weakestIntensity) {
				weakestIntensity = e.getValue().intensity();
				weakest = e.getKey();
			}
		}
		if (weakest != null)
			forget(weakest);
	}

	/** One standing faded. {@code now} is the standing reached, {@code null} if it was dropped. */
	public record Faded(Relation was, @Nullable Relation now) {
	}

	/**
	 * Fade standings by {@code elapsed} ticks: the earned part of each negative standing with a species stance, out of
	 * sight, keeps 0.85 per 24000 ticks and is dropped below 0.25.
	 */
	public Map<UUID, Faded> fade(final long elapsed, final Predicate<UUID> visible) {
		// With nothing to fade, this returns an empty, unmodifiable map.
		if (elapsed <= 0 || standings.isEmpty())
			return Map.of();
		// 24000 ticks keep 0.85, and 48000 ticks keep about 0.72.
		double retain = Math.pow(SocialBookTuning.DAY_RETENTION, elapsed / (double) SocialBookTuning.DAY_TICKS);
		Map<UUID, Faded> faded = new HashMap<>();
		var it = standings.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			Relation was = e.getValue();
			Relation sp = species.get(e.getKey());
			// Standings that are not negative, or that have no species stance, never fade.
			if (sp == null || !Bend.isNegative(was.type()))
				continue;
			// Only what is out of sight fades.
			if (visible.test(e.getKey()))
				continue;
			// The species stance of the same type is a floor that never fades.
			float sustain = sp.type() == was.type() ? sp.intensity() : 0f;
			float standing = was.intensity() - sustain;
			if (standing <= 0f)
				continue;
			float kept = (float) (standing * retain);
			// An intensity of 0.8 over a floor of 0.5 earns 0.3, and after 24000 ticks 0.255 is
			// kept. Once the earned part drops below 0.25, the whole standing goes, floor and
			// stance included.
			if (kept < SocialBookTuning.FORGET_BELOW) {
				it.remove();
				species.remove(e.getKey());
				faded.put(e.getKey(), new Faded(was, null));
			} else if (kept < standing) {
				Relation now = new Relation(was.type(), sustain + kept);
				e.setValue(now);
				faded.put(e.getKey(), new Faded(was, now));
			}
		}
		return faded;
	}

	/** Let a standing go, with its species stance. */
	public void forget(final UUID who) {
		standings.remove(who);
		species.remove(who);
	}

	public int size() {
		return standings.size();
	}

	// ---------------------------------------------------------------- NBT

	public void save(final CompoundTag tag) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Relation> e : standings.entrySet()) {
			CompoundTag t = new CompoundTag();
			t.putUUID("Id", e.getKey());
			t.putString("Type", e.getValue().type().name());
			t.putFloat("I", e.getValue().intensity());
			Relation sp = species.get(e.getKey());
			if (sp != null) {
				t.putString("SpeciesType", sp.type().name());
				t.putFloat("SpeciesI", sp.intensity());
			}
			list.add(t);
		}
		tag.put("Standings", list);
	}

	public void load(final CompoundTag tag) {
		standings.clear();
		species.clear();
		ListTag list = tag.getList("Standings", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag t = list.getCompound(i);
			if (!t.hasUUID("Id"))
				continue;
			// Unknown type names are skipped rather than failing the load.
			RelationType type = typeOf(t.getString("Type"));
			if (type == null)
				continue;
			UUID id = t.getUUID("Id");
			standings.put(id, new Relation(type, t.getFloat("I")));
			// An unknown species type drops only the stance; the standing itself is kept.
			RelationType st = t.contains("SpeciesType") ? typeOf(t.getString("SpeciesType")) : null;
			if (st != null)
				species.put(id, new Relation(st, t.getFloat("SpeciesI")));
		}
	}

	@Nullable
	private static RelationType typeOf(final String name) {
		for (RelationType r : RelationType.values())
			if (r.name().equals(name))
				return r;
		return null;
	}
}
