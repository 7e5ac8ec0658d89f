/*
 * Holds a snapshot of living mobs, taken once from a ServerLevel by of() or built from a supplied
 * list. It answers spawn and despawn questions by scanning that list. Queries count or collect
 * entries by host, entity type id, or rule, filtered by wildness, roost status, position radius or
 * age.
 */
package net.lannefen.liberanimalium.spawn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

public final class Census {
  public record Entry(
      String host, String type, boolean wild, boolean roosted, Vec3 position, long age,
      @Nullable String variant) {

    /**
     * Leaves variant null, and such an entry never counts for a rule that names a variant.
     */
    public Entry(String host, String type, boolean wild, boolean roosted, Vec3 position, long age) {
      this(host, type, wild, roosted, position, age, null);
    }

    boolean countsFor(SpawnRule rule) {
      if (!type.equals(rule.typeId())) return false;
      return rule.variant() == null || rule.variant().toString().equals(variant);
    }
  }
  public record Counts(int wildRoostless, int wildRoosted, int tame) {
    Counts plus(Entry e) {
      // A tame mob counts as tame whether or not it holds a roost.
      if (!e.wild()) return new Counts(wildRoostless, wildRoosted, tame + 1);
      return e.roosted()
          ? new Counts(wildRoostless, wildRoosted + 1, tame)
          : new Counts(wildRoostless + 1, wildRoosted, tame);
    }
  }

  private final List<Entry> entries;

  public Census(List<Entry> entries) {
    // Copies the list, so later changes to the caller's list do not affect this census.
    this.entries = new ArrayList<>(entries);
  }

  public void add(Entry entry) {
    entries.add(entry);
  }
  public static Census of(ServerLevel level) {
    Collection<String> hosts = SpawnRules.hosts();
    List<Entry> entries = new ArrayList<>();
    for (Entity entity : level.getAllEntities()) {
      // Keeps only living Mobs that are FaunaBase, or whose host is one SpawnRules knows.
      if (!(entity instanceof Mob mob) || !mob.isAlive()) continue;
      boolean fauna = mob instanceof FaunaBase;
      String host = SpeciesAssets.hostOf(mob);
      if (!fauna && !hosts.contains(host)) continue;
      entries.add(entryOf(mob, host));
    }
    return new Census(entries);
  }

  static Entry entryOf(Mob mob, String host) {
    // wild is simply the negation of tame. Roost and variant data exist only for FaunaBase, so
    // other mobs get false and null.
    boolean tame = mob instanceof TamableAnimal t && t.isTame();
    boolean roosted = mob instanceof FaunaBase creature && creature.holdsRoost();
    String variant = mob instanceof FaunaBase creature && creature.variantId() != null
        ? creature.variantId().toString() : null;
    return new Entry(host, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(),
        !tame, roosted, mob.position(), mob.tickCount, variant);
  }

  public int roostless(String host) {
    int n = 0;
    for (Entry e : entries) {
      if (e.host().equals(host) && e.wild() && !e.roosted()) n++;
    }
    return n;
  }

  public int roostlessOfType(String type) {
    int n = 0;
    for (Entry e : entries) {
      if (e.type().equals(type) && e.wild() && !e.roosted()) n++;
    }
    return n;
  }

  public int roostlessOf(SpawnRule rule) {
    int n = 0;
    for (Entry e : entries) {
      if (e.countsFor(rule) && e.wild() && !e.roosted()) n++;
    }
    return n;
  }

  public int nearOf(SpawnRule rule, Vec3 at, double radius) {
    // Comparing squared distances avoids a square root. The radius is inclusive, and wild, tame
    // and roosted entries all count here.
    double r2 = radius * radius;
    int n = 0;
    for (Entry e : entries) {
      if (e.countsFor(rule) && e.position().distanceToSqr(at) <= r2) n++;
    }
    return n;
  }
  public int near(String host, Vec3 at, double radius) {
    double r2 = radius * radius;
    int n = 0;
    for (Entry e : entries) {
      if (e.host().equals(host) && e.position().distanceToSqr(at) <= r2) n++;
    }
    return n;
  }

  public int nearOfType(String type, Vec3 at, double radius) {
    double r2 = radius * radius;
    int n = 0;
    for (Entry e : entries) {
      if (e.type().equals(type) && e.position().distanceToSqr(at) <= r2) n++;
    }
    return n;
  }
  // Wild entries of the type whose age falls in the first `period` ticks of each `every`-tick cycle.
  public List<Entry> beacons(String type, long every, long period) {
    List<Entry> out = new ArrayList<>();
    for (Entry e : entries) {
      if (e.type().equals(type) && e.wild()
          && e.age() >= every && e.age() % every < period) out.add(e);
    }
    return out;
  }

  public Map<String, Counts> byType(String host) {
    // TreeMap orders the result by type id. Each entry replaces its type's Counts with a new
    // record, since Counts is immutable.
    Map<String, Counts> out = new TreeMap<>();
    for (Entry e : entries) {
      if (!e.host().equals(host)) continue;
      out.put(e.type(), out.getOrDefault(e.type(), new Counts(0, 0, 0)).plus(e));
    }
    return out;
  }

  public List<String> hosts() {
    // Hosts are returned distinct and sorted.
    return entries.stream().map(Entry::host).distinct().sorted().toList();
  }
}
