package net.lannefen.liberanimalium.spawn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

/**
 * Who is in the world and how long they have been there, so callers can ask per host,
 * per type and per rule without walking every mob each time. "Wild" means not tame.
 */
public final class Census {
	/** One counted creature. */
	public record Entry(String host, String type, boolean wild, boolean roosted, Vec3 position, long age,
		@Nullable String variant) {
		/** An entry without a variant. */
		public Entry(String host, String type, boolean wild, boolean roosted, Vec3 position, long age) {
			// The variant is null, so this entry counts only for rules without a variant.
			this(host, type, wild, roosted, position, age, null);
		}

		/** True when this entry is counted by the rule: same type, and — if the rule names a
		 * variant — the same variant. A rule without a variant counts the whole type. */
		boolean countsFor(SpawnRule rule) {
			if (!type.equals(rule.typeId()))
				return false;
			// An entry with a null variant never matches a rule that names one.
			return rule.variant() == null || rule.variant().toString().equals(variant);
		}
	}

	/** Counts of one type: wild without a roost, wild with a roost, and absent (not loaded). */
	public record Counts(int wildRoostless, int wildRoosted, int away) {
	}

	private final List<Entry> entries;
	/** Out-of-sight members from the population book — counted so chunk unloading never
	 * fakes extinction. */
	private final List<Entry> absent;

	public Census(List<Entry> entries) {
		this(entries, List.of());
	}

	public Census(List<Entry> entries, List<Entry> absent) {
		// The loaded list is copied so add() never changes the caller's list. The absent list is
		// an immutable copy and must not hold nulls.
		this.entries = new ArrayList<>(entries);
		this.absent = List.copyOf(absent);
	}

	public void add(Entry entry) {
		entries.add(entry);
	}

	/** Counts every loaded wild mob of a known host, refreshes the population book, and adds
	 * the members it remembers outside the loaded world. */
	public static Census of(ServerLevel level) {
		Collection<String> hosts = SpawnRules.hosts();
		var population = Population.of(level);
		long now = level.getGameTime();
		List<Entry> entries = new ArrayList<>();
		Set<UUID> loaded = new HashSet<>();
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof Mob mob && mob.isAlive()) {
				String host = SpeciesAssets.hostOf(mob);
				// FaunaBase mobs count even when their host is not in SpawnRules.hosts().
				if (mob instanceof FaunaBase || hosts.contains(host)) {
					// Tame mobs are also marked loaded. absent() then neither drops nor lists any
					// book row for a mob found here.
					loaded.add(mob.getUUID());
					if (tame(mob)) {
						// A mob tamed since its last sighting is taken out of the book.
						population.forget(mob.getUUID());
					} else {
						Entry entry = entryOf(mob, host);
						entries.add(entry);
						population.seen(mob.getUUID(), entry, lasting(mob), now);
					}
				}
			}
		}
		// Remembered members whose chunk is loaded but who were not found are gone; the rest
		// count as absent unless they have likely despawned by now.
		List<Entry> absent = population.absent(loaded, level::areEntitiesLoaded, now,
			h -> SpawnSettings.of(h).despawn());
		return new Census(entries, absent);
	}

	/** Records one mob in the population book at once, not at the next sweep. */
	public static void note(ServerLevel level, Mob mob) {
		var population = Population.of(level);

		// Tame mobs never enter the book.
		if (tame(mob)) {
			population.forget(mob.getUUID());
			return;
		}
		population.seen(mob.getUUID(), entryOf(mob, SpeciesAssets.hostOf(mob)), lasting(mob), level.getGameTime());
	}

	private static boolean tame(Mob mob) {
		return mob instanceof TamableAnimal tamable && tamable.isTame();
	}

	/** Whether the mob is exempt from despawning, as stored in the book. */
	private static boolean lasting(Mob mob) {
		if (mob instanceof FaunaBase creature)
			return DespawnRule.lasting(creature.despawnFacts());
		// Other mobs use vanilla persistence.
		return mob.isPersistenceRequired() || mob.requiresCustomPersistence();
	}

	static Entry entryOf(Mob mob, String host) {
		boolean roosted = mob instanceof FaunaBase creature && creature.holdsRoost();
		String variant = mob instanceof FaunaBase creature && creature.variantId() != null
			? creature.variantId().toString()
			: null;
		// wild is computed rather than assumed, because entryOf is package-visible. age is the
		// mob's tickCount.
		return new Entry(host, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(), !tame(mob),
			roosted, mob.position(), mob.tickCount, variant);
	}

	/** Wild members of this host without a roost within a horizontal radius, absent ones included. */
	public int roostless(String host, Vec3 at, double radius) {
		double r2 = radius * radius;
		int n = 0;
		// Absent entries skip the wild test because the book stores only wild members.
		for (Entry e : entries)
			if (e.host().equals(host) && e.wild() && !e.roosted() && flat(e, at) <= r2)
				n++;
		for (Entry e : absent)
			if (e.host().equals(host) && !e.roosted() && flat(e, at) <= r2)
				n++;
		return n;
	}

	/** Wild members of one type without a roost within a horizontal radius, absent ones included. */
	public int roostlessOfType(String type, Vec3 at, double radius) {
		double r2 = radius * radius;
		int n = 0;
		for (Entry e : entries)
			if (e.type().equals(type) && e.wild() && !e.roosted() && flat(e, at) <= r2)
				n++;
		for (Entry e : absent)
			if (e.type().equals(type) && !e.roosted() && flat(e, at) <= r2)
				n++;
		return n;
	}

	private static double flat(Entry e, Vec3 at) {
		// Horizontal distance squared, ignoring Y; callers compare it with radius squared, so no
		// square root is needed.
		double dx = e.position().x - at.x, dz = e.position().z - at.z;
		return dx * dx + dz * dz;
	}

	/** Wild members without a roost anywhere that count for this rule. */
	public int worldOf(SpawnRule rule) {
		int n = 0;
		for (Entry e : entries)
			if (e.countsFor(rule) && e.wild() && !e.roosted())
				n++;
		for (Entry e : absent)
			if (e.countsFor(rule) && !e.roosted())
				n++;
		return n;
	}

	/** Wild members counting for this rule within a radius, absent ones included. */
	public int nearOf(SpawnRule rule, Vec3 at, double radius) {
		double r2 = radius * radius;
		int n = 0;
		// Unlike worldOf, this uses full 3D distance and counts roosted members too.
		for (Entry e : entries)
			if (e.countsFor(rule) && e.wild() && e.position().distanceToSqr(at) <= r2)
				n++;
		for (Entry e : absent)
			if (e.countsFor(rule) && e.position().distanceToSqr(at) <= r2)
				n++;
		return n;
	}

	/** Loaded wild members of this host within a radius. */
	public int near(String host, Vec3 at, double radius) {
		double r2 = radius * radius;
		int n = 0;
		for (Entry e : entries)
			if (e.host().equals(host) && e.wild() && e.position().distanceToSqr(at) <= r2)
				n++;
		return n;
	}

	/** Loaded wild members of a type within a radius. */
	public int nearOfType(String type, Vec3 at, double radius) {
		double r2 = radius * radius;
		int n = 0;
		for (Entry e : entries)
			if (e.type().equals(type) && e.wild() && e.position().distanceToSqr(at) <= r2)
				n++;
		return n;
	}

	/** Loaded wild members of a type whose age lies in the first period ticks of each
	 * every-tick cycle, after the first full cycle. */
	public List<Entry> beacons(String type, long every, long period) {
		List<Entry> out = new ArrayList<>();
		// every must be positive, or % throws. Example: every 24000, period 200 matches ages
		// 24000-24199 and 48000-48199, but never 0-199.
		for (Entry e : entries)
			if (e.type().equals(type) && e.wild() && e.age() >= every && e.age() % every < period)
				out.add(e);
		return out;
	}

	/** Counts of one host per type: wild roostless, wild roosted and absent. */
	public Map<String, Counts> byType(String host) {
		Map<String, int[]> counts = new TreeMap<>();
		for (Entry e : entries)
			if (e.host().equals(host) && e.wild())
				counts.computeIfAbsent(e.type(), t -> new int[3])[e.roosted() ? 1 : 0]++;
		for (Entry e : absent)
			if (e.host().equals(host))
				counts.computeIfAbsent(e.type(), t -> new int[3])[2]++;
		Map<String, Counts> out = new TreeMap<>();
		counts.forEach((type, c) -> out.put(type, new Counts(c[0], c[1], c[2])));
		return out;
	}

	/** Hosts with wild or absent members, sorted. */
	public List<String> hosts() {
		// A TreeSet sorts the hosts and drops duplicates. Hosts with only tame loaded members are
		// left out.
		Set<String> out = new TreeSet<>();
		for (Entry e : entries)
			if (e.wild())
				out.add(e.host());
		for (Entry e : absent)
			out.add(e.host());
		return List.copyOf(out);
	}
}
