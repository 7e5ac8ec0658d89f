/*
 * Turns JSON spawn rules into predicates and checks them against a SpawnContext at spawn time.
 * parse reads an object with exactly one key and looks that key up first in the fixed table
 * Readers.ALL, then in Readers.HOSTS, which register fills at runtime. Each reader checks its
 * value and builds a small record, with Ref and Range as shared helpers for ids or tags and for
 * inclusive bounds. Because ALL is consulted first and register refuses its names, a registered
 * reader can never shadow a built-in condition.
 */
package net.lannefen.liberanimalium.spawn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.lannefen.liberanimalium.compat.Servers;
import net.lannefen.liberanimalium.fauna.api.DayCycle;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.roost.Roosts;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One predicate a spawn must satisfy.
 * <p>
 * Conditions are read by name from JSON, through {@link #parse};
 * {@link #register} adds further names. An unknown name fails with an error.
 */
public interface SpawnCondition {

    /**
     * For every built-in record this returns the same key under which Readers.ALL reads it, so the
     * name matches what was written in JSON.
     */
    String name();

    /**
     * Reads world state only through the context and returns whether the spawn place passes this
     * one condition.
     */
    boolean test(SpawnContext ctx);

    /** A biome, block, poi or structure id, or a tag when written with a leading {@code #}. */
    record Ref(ResourceLocation id, boolean tag) {

        /**
         * Accepts either one string or an array of strings. For example ["minecraft:plains",
         * "#minecraft:is_forest"] yields two Refs, and only the second has the tag flag set.
         */
        static List<Ref> list(JsonElement e, String where) {
            List<Ref> refs = new ArrayList<>();
            if (e.isJsonArray()) {
                for (JsonElement item : e.getAsJsonArray()) {
                    refs.add(one(item.getAsString(), where));
                }
            } else {
                refs.add(one(e.getAsString(), where));
            }
            // Only an empty JSON array can reach this check, because a single string always adds
            // one Ref.
            if (refs.isEmpty()) throw new IllegalArgumentException(where + ": an empty list");
            return List.copyOf(refs);
        }

        private static Ref one(String raw, String where) {
            // The leading '#' is stripped before parsing, so "#minecraft:is_ocean" becomes the id
            // minecraft:is_ocean with tag true.
            boolean tag = raw.startsWith("#");
            ResourceLocation id = ResourceLocation.tryParse(tag ? raw.substring(1) : raw);
            // tryParse returns null for malformed text, and that null is turned into an error
            // naming the place in the rule where the bad id appeared.
            if (id == null) throw new IllegalArgumentException(where + ": not an id: " + raw);
            return new Ref(id, tag);
        }

        boolean biome(Holder<Biome> biome) {
            // A tag Ref tests membership in the biome tag; a plain Ref compares against the
            // holder's own key.
            return tag
                    ? biome.is(TagKey.create(Registries.BIOME, id))
                    : biome.is(id);
        }

        boolean block(BlockState state) {
            // A plain Ref compares the block's registry key with the id, so block properties in
            // the state play no part in the match.
            return tag
                    ? state.is(TagKey.create(Registries.BLOCK, id))
                    : BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(id);
        }

        boolean poi(Holder<PoiType> type) {
            // Works the same way as biome, but against the point-of-interest type registry.
            return tag
                    ? type.is(TagKey.create(Registries.POINT_OF_INTEREST_TYPE, id))
                    : type.is(id);
        }

        /** Whether a piece of the structure covers the position. */
        boolean structureAt(SpawnContext ctx) {
            // The tag form asks directly for any structure in the tag that has a piece at the
            // position.
            StructureManager structures = ctx.level().structureManager();
            if (tag) {
                return structures.getStructureWithPieceAt(
                        ctx.pos(),
                        TagKey.create(Registries.STRUCTURE, id)
                ).isValid();
            }
            // A plain id is looked up in the live structure registry. An id that is not registered
            // gives null, and the check then fails instead of throwing.
            Structure structure = ctx.level().registryAccess()
                    .registryOrThrow(Registries.STRUCTURE).get(id);
            return structure != null && structures.getStructureWithPieceAt(ctx.pos(), structure).isValid();
        }
    }

    /** An inclusive range with open ends: {@code {"min": .., "max": ..}}. */
    record Range(double min, double max) {
        /**
         * Missing ends become infinities, so {"min": 3} holds every value from 3 upward. Equal min
         * and max is allowed and pins the range to a single value.
         */
        static Range of(JsonElement e, String where) {
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException(where + ": expects {\"min\": .., \"max\": ..}");
            }
            JsonObject o = e.getAsJsonObject();
            double min = o.has("min") ? o.get("min").getAsDouble() : Double.NEGATIVE_INFINITY;
            double max = o.has("max") ? o.get("max").getAsDouble() : Double.POSITIVE_INFINITY;
            if (min > max) throw new IllegalArgumentException(where + ": min above max");
            return new Range(min, max);
        }

        boolean holds(double value) {
            // Both ends are inclusive. A NaN value fails both comparisons and is never held.
            return value >= min && value <= max;
        }
    }

    /** The element as an object, or an error naming where it was expected. */
    private static JsonObject object(JsonElement e, String where) {
        // Used by readers whose value must be an object, so a wrong shape fails with the
        // condition's name in the message.
        if (!e.isJsonObject()) throw new IllegalArgumentException(where + ": expects an object");
        return e.getAsJsonObject();
    }

    /** The ids under {@code is} when given an object, otherwise the element itself. */
    private static JsonElement refs(JsonElement e, String where) {
        // Lets {"is": "minecraft:plains"}, "minecraft:plains" and ["minecraft:plains"] all read
        // the same way.
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("is")) throw new IllegalArgumentException(
                    where + ": expects {\"is\": ids}, an id or a list of ids");
            return o.get("is");
        }
        return e;
    }

    /** A probe reach, clamped to 0..8: no condition reads a whole continent. */
    private static int reach(JsonObject o, String key, int defaultValue) {
        // Only nearby_block and slope read their radius through here. Example: 20 clamps to 8 and
        // -3 clamps to 0.
        int value = o.has(key) ? o.get(key).getAsInt() : defaultValue;
        return Math.max(0, Math.min(8, value));
    }

    /* The conditions themselves. ---------------------------------------- */

    record BiomeIs(List<Ref> refs) implements SpawnCondition {
        @Override public String name() { return "biome"; }
        @Override public boolean test(SpawnContext ctx) {
            // Passes when any Ref matches the biome at the exact spawn position.
            Holder<Biome> biome = ctx.level().getBiome(ctx.pos());
            for (Ref ref : refs) {
                if (ref.biome(biome)) return true;
            }
            return false;
        }
    }

    record DimensionIs(List<Ref> refs) implements SpawnCondition {
        @Override public String name() { return "dimension"; }
        @Override public boolean test(SpawnContext ctx) {
            // Compares ids only: the tag flag of each Ref is not consulted here.
            ResourceLocation here = ctx.level().dimension().location();
            for (Ref ref : refs) {
                if (ref.id().equals(here)) return true;
            }
            return false;
        }
    }

    record Y(Range range) implements SpawnCondition {
        @Override public String name() { return "y"; }
        @Override public boolean test(SpawnContext ctx) {
            // Compares the block Y of the position with the inclusive range.
            return range.holds(ctx.pos().getY());
        }
    }

    /** Blocks above the surface column; negative beneath it. Caves live negative. */
    record AboveGround(Range range) implements SpawnCondition {
        @Override public String name() { return "above_ground"; }
        @Override public boolean test(SpawnContext ctx) {
            // Example: a spawn at y 60 under a surface value of 64 gives -4, which passes {"max":
            // -1}.
            return range.holds(ctx.pos().getY() - ctx.surface());
        }
    }

    /** Blocks below the surface column — {@code above_ground} read downward. */
    record BelowSurface(Range range) implements SpawnCondition {
        @Override public String name() { return "below_surface"; }
        @Override public boolean test(SpawnContext ctx) {
            // Same difference with the sign flipped: 64 - 60 = 4, so a depth range can be written
            // with positive numbers.
            return range.holds(ctx.surface() - ctx.pos().getY());
        }
    }

    record Sky(boolean exposed) implements SpawnCondition {
        @Override public String name() { return "sky"; }
        @Override public boolean test(SpawnContext ctx) {
            // With exposed true the position must see the sky; with false it must not.
            return ctx.level().canSeeSky(ctx.pos()) == exposed;
        }
    }

    record Light(Range block, Range sky) implements SpawnCondition {
        @Override public String name() { return "light"; }
        @Override public boolean test(SpawnContext ctx) {
            // Both light layers must fall inside their ranges. The reader fills any layer left
            // unnamed with an open range, so that layer never fails.
            return block.holds(ctx.level().getBrightness(LightLayer.BLOCK, ctx.pos()))
                    && sky.holds(ctx.level().getBrightness(LightLayer.SKY, ctx.pos()));
        }
    }

    record Time(List<long[]> windows, String habit) implements SpawnCondition {
        @Override public String name() { return "time"; }
        @Override public boolean test(SpawnContext ctx) {
            long dayTime = ctx.level().getDayTime();
            // In habit mode the windows list is empty and ignored. The decision rests on the
            // species' own activity habit at the current fraction of the day.
            if (!habit.isEmpty()) {
                // Without a species there is no habit to compare, so the condition fails.
                if (ctx.species() == null) return false;
                boolean asleep = DayCycle.inactive(DayCycle.fraction(dayTime), ctx.species().habit());
                // Example: for "active" with asleep false this gives true != false, which is true.
                // For "inactive" it passes only while the species is asleep.
                return habit.equals("active") != asleep;
            }
            // Reduces the running day time to a tick within one day, 0..23999. Example: 30500
            // becomes 6500.
            long t = Math.floorMod(dayTime, 24000L);
            for (long[] w : windows) {
                // A window whose start is after its end wraps past midnight. Example: [22000,
                // 2000] covers t >= 22000 or t <= 2000, so t = 500 passes.
                boolean in = w[0] <= w[1] ? t >= w[0] && t <= w[1] : t >= w[0] || t <= w[1];
                if (in) return true;
            }
            return false;
        }
    }

    record Moon(Set<Integer> phases) implements SpawnCondition {
        @Override public String name() { return "moon"; }
        @Override public boolean test(SpawnContext ctx) {
            // Passes when the level's current moon phase number is one of the listed phases.
            return phases.contains(ctx.level().getMoonPhase());
        }
    }

    record Weather(String kind) implements SpawnCondition {
        @Override public String name() { return "weather"; }
        @Override public boolean test(SpawnContext ctx) {
            // The reader lets only clear, rain or thunder through, so the default branch stands
            // for thunder.
            return switch (kind) {
                case "clear" -> !ctx.level().isRaining();
                case "rain" -> ctx.level().isRaining();
                default -> ctx.level().isThundering();
            };
        }
    }

    record Temperature(Range range, String precipitation) implements SpawnCondition {
        @Override public String name() { return "temperature"; }
        @Override public boolean test(SpawnContext ctx) {
            // Uses the biome's base temperature, not a temperature adjusted for the position's
            // height.
            Biome biome = ctx.level().getBiome(ctx.pos()).value();
            if (!range.holds(biome.getBaseTemperature())) return false;
            // The precipitation at the position is compared as its lower-cased enum name, such as
            // "snow", with the value the reader already lower-cased. An empty string skips this
            // check.
            return precipitation.isEmpty()
                    || biome.getPrecipitationAt(ctx.pos()).name().toLowerCase(Locale.ROOT)
                    .equals(precipitation);
        }
    }

    record BlockBelow(List<Ref> refs) implements SpawnCondition {
        @Override public String name() { return "block_below"; }
        @Override public boolean test(SpawnContext ctx) {
            // Looks only at the block directly under the spawn position, the block a creature
            // would stand on.
            BlockState below = ctx.level().getBlockState(ctx.pos().below());
            for (Ref ref : refs) {
                if (ref.block(below)) return true;
            }
            return false;
        }
    }

    record NearbyBlock(List<Ref> refs, int radius, int min) implements SpawnCondition {
        @Override public String name() { return "nearby_block"; }
        @Override public boolean test(SpawnContext ctx) {
            int found = 0;
            // Scans a cube 2r+1 blocks on each side, so the default radius 4 reads 729 block
            // states.
            for (var at : BlockPos.betweenClosed(
                    ctx.pos().offset(-radius, -radius, -radius),
                    ctx.pos().offset(radius, radius, radius))) {
                BlockState state = ctx.level().getBlockState(at);
                for (Ref ref : refs) {
                    if (ref.block(state)) {
                        found++;
                        if (found >= min) return true;
                        // Stops at the first matching Ref, so a block matched by several Refs
                        // still counts once toward min.
                        break;
                    }
                }
            }
            return false;
        }
    }

    record Fluid(String kind) implements SpawnCondition {
        @Override public String name() { return "fluid"; }
        @Override public boolean test(SpawnContext ctx) {
            // The reader allows only none, water or lava, so the default branch is "none" and
            // requires no fluid at the position.
            FluidState fluid = ctx.level().getFluidState(ctx.pos());
            return switch (kind) {
                case "water" -> fluid.is(FluidTags.WATER);
                case "lava" -> fluid.is(FluidTags.LAVA);
                default -> fluid.isEmpty();
            };
        }
    }

    record StructureAt(List<Ref> refs) implements SpawnCondition {
        @Override public String name() { return "structure"; }
        @Override public boolean test(SpawnContext ctx) {
            // Passes when any listed structure or tag has a piece covering the position.
            for (Ref ref : refs) {
                if (ref.structureAt(ctx)) return true;
            }
            return false;
        }
    }

    record Poi(List<Ref> refs, int within) implements SpawnCondition {
        @Override public String name() { return "poi"; }
        @Override public boolean test(SpawnContext ctx) {
            // Succeeds if any point of interest whose type matches a Ref lies within the given
            // distance. Occupancy ANY counts both taken and free points.
            return ctx.level().getPoiManager().findClosest(
                    type -> {
                        for (Ref ref : refs) {
                            if (ref.poi(type)) return true;
                        }
                        return false;
                    },
                    ctx.pos(),
                    within,
                    PoiManager.Occupancy.ANY
            ).isPresent();
        }
    }

    /** A roost of the given {@code kind} (any roost, if none named) stands within reach. */
    record NearRoost(int within, boolean empty, String kind) implements SpawnCondition {
        @Override public String name() { return "near_roost"; }
        @Override public boolean test(SpawnContext ctx) {
            // Walks the roost positions Roosts.nearest returns and passes on the first real roost
            // that meets the filters; positions without a roost block entity are skipped.
            for (BlockPos at : Roosts.nearest(ctx.level(), ctx.pos(), within, Integer.MAX_VALUE)) {
                if (ctx.level().getBlockEntity(at) instanceof RoostBlockEntity roost) {
                    // With empty set, a roost that has any occupant is passed over and the search
                    // goes on.
                    if (empty && !roost.occupants().isEmpty()) continue;
                    if (!kind.isEmpty() && !roost.describedAs(kind)) continue;
                    return true;
                }
            }
            return false;
        }
    }

    /** Of the rule's own kind only: a flock of cattle is no flock of parrots. */
    record KinNearby(double radius, Range count) implements SpawnCondition {
        @Override public String name() { return "kin_nearby"; }
        @Override public boolean test(SpawnContext ctx) {
            // The box is the block's unit cube grown by the radius on every side. With radius 32
            // it spans 65 blocks on each axis.
            AABB box = new AABB(ctx.pos()).inflate(radius);
            int n = ctx.level().getEntitiesOfClass(Mob.class, box,
                    m -> m.getType() == ctx.rule().type()).size();
            return count.holds(n);
        }
    }

    /** At most {@code max} creatures of the rule's host within reach, as the census counts them. */
    record CreaturesNearby(double radius, int max) implements SpawnCondition {
        @Override public String name() { return "creatures_nearby"; }
        @Override public boolean test(SpawnContext ctx) {
            // Counts through the census around the bottom centre of the block, rather than
            // querying entities from the level.
            return ctx.census().near(
                    ctx.rule().host(), Vec3.atBottomCenterOf(ctx.pos()), radius) <= max;
        }
    }

    record PlayerDistance(Range range) implements SpawnCondition {
        @Override public String name() { return "player_distance"; }
        @Override public boolean test(SpawnContext ctx) {
            // Checks the nearest player's distance, as the context reports it, against the range.
            return range.holds(ctx.nearestDistance());
        }
    }

    record FromWorldSpawn(double min) implements SpawnCondition {
        @Override public String name() { return "from_world_spawn"; }
        @Override public boolean test(SpawnContext ctx) {
            // Straight-line distance in three dimensions, height included, from the shared world
            // spawn to the position.
            return Math.sqrt(ctx.level().getSharedSpawnPos().distSqr(ctx.pos())) >= min;
        }
    }

    record WorldAge(long minDays) implements SpawnCondition {
        @Override public String name() { return "world_age"; }
        @Override public boolean test(SpawnContext ctx) {
            // Whole days through integer division. Example: game time 47999 is day 1, so min_days
            // 2 first passes at 48000.
            return ctx.level().getGameTime() / 24000L >= minDays;
        }
    }

    record DifficultyAtLeast(Difficulty min) implements SpawnCondition {
        @Override public String name() { return "difficulty"; }
        @Override public boolean test(SpawnContext ctx) {
            // Compares difficulty ids (peaceful 0 through hard 3), so "at least normal" also
            // passes on hard.
            return ctx.level().getDifficulty().getId() >= min.getId();
        }
    }

    record Advancement(ResourceLocation id) implements SpawnCondition {
        @Override public String name() { return "advancement"; }
        @Override public boolean test(SpawnContext ctx) {
            // With no nearest player the condition fails before any advancement lookup.
            return ctx.nearest() != null && Servers.hasAdvancement(ctx.nearest(), id);
        }
    }

    /** The altitude spread around the place, sampled every second column. */
    record Slope(int minRise, int radius) implements SpawnCondition {
        @Override public String name() { return "slope"; }
        @Override public boolean test(SpawnContext ctx) {
            // Starting from the extreme ints means the first sampled height sets both low and
            // high.
            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            // Stepping by two samples every second column. Radius 4 reads x and z offsets -4, -2,
            // 0, 2, 4, which is 25 columns. Radius 3 reads -3, -1, 1, 3, which is 16 columns and
            // skips the centre.
            for (int dx = -radius; dx <= radius; dx += 2) {
                for (int dz = -radius; dz <= radius; dz += 2) {
                    // This heightmap ignores leaves, so a tree canopy does not count as a rise in
                    // the ground.
                    int h = ctx.level().getHeight(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            ctx.pos().getX() + dx,
                            ctx.pos().getZ() + dz);
                    low = Math.min(low, h);
                    high = Math.max(high, h);
                }
            }
            return high - low >= minRise;
        }
    }

    /** Air reachable by flood from the place, within 24 blocks, counted up to 512. */
    record CaveSize(int minAir) implements SpawnCondition {
        @Override public String name() { return "cave_size"; }
        @Override public boolean test(SpawnContext ctx) {
            // Breadth-first flood fill from the spawn position. seen ends up holding only air
            // blocks that were reached.
            Set<BlockPos> seen = new HashSet<>();
            Queue<BlockPos> queue = new ArrayDeque<>();
            queue.add(ctx.pos());
            // Stops counting at 512 even when more air is asked for, so min_air above 512 behaves
            // like 512. A min_air of zero or less passes at once because the loop never runs.
            int limit = Math.min(minAir, 512);
            while (!queue.isEmpty() && seen.size() < limit) {
                BlockPos at = queue.poll();
                // Positions more than 24 blocks away in Manhattan distance, or already counted,
                // are dropped without reading the block.
                if (at.distManhattan(ctx.pos()) > 24 || !seen.add(at)) continue;
                // A non-air block is taken back out of seen so that only air is counted. Such a
                // block may be queued again from another neighbour and is then read again.
                if (!ctx.level().getBlockState(at).isAir()) { seen.remove(at); continue; }
                // Only air spreads the fill to its six neighbours, so a solid start position
                // yields zero air.
                for (Direction d : Direction.values()) queue.add(at.relative(d));
            }
            return seen.size() >= limit;
        }
    }

    /**
     * Holds the two reader tables that parse consults and register fills.
     */
    final class Readers {
        private Readers() {}

        /**
         * Concurrent map so that register's putIfAbsent stays atomic when several callers register
         * at once.
         */
        static final Map<String, Function<JsonElement, SpawnCondition>> HOSTS = new ConcurrentHashMap<>();

        /**
         * Immutable table of the built-in readers, keyed by the same names the records return.
         * Map.ofEntries would reject a duplicate key when the class loads.
         */
        static final Map<String, Function<JsonElement, SpawnCondition>> ALL = Map.ofEntries(
                Map.entry("biome", e -> new BiomeIs(Ref.list(refs(e, "biome"), "biome"))),
                Map.entry("dimension", e -> new DimensionIs(Ref.list(refs(e, "dimension"), "dimension"))),
                Map.entry("y", e -> new Y(Range.of(e, "y"))),
                Map.entry("above_ground", e -> new AboveGround(Range.of(e, "above_ground"))),
                Map.entry("below_surface", e -> new BelowSurface(Range.of(e, "below_surface"))),
                Map.entry("sky", e -> {
                    // Only the two words are accepted, and "exposed" maps to true.
                    String v = e.getAsString();
                    if (!v.equals("exposed") && !v.equals("sheltered")) {
                        throw new IllegalArgumentException("sky: exposed or sheltered, not " + v);
                    }
                    return new Sky(v.equals("exposed"));
                }),
                Map.entry("light", e -> {
                    JsonObject o = object(e, "light");
                    // A range with no bounds, used for any light layer the rule leaves unnamed.
                    Range open = new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
                    return new Light(
                            o.has("block") ? Range.of(o.get("block"), "light.block") : open,
                            o.has("sky") ? Range.of(o.get("sky"), "light.sky") : open);
                }),
                Map.entry("time", e -> {
                    // String forms of the time condition. "day" (0..12999) and "night"
                    // (13000..23999) together cover the whole day without overlapping.
                    if (e.isJsonPrimitive()) {
                        return switch (e.getAsString()) {
                            case "active", "inactive" -> new Time(List.of(), e.getAsString());
                            case "day" -> new Time(List.of(new long[]{0, 12999}), "");
                            case "night" -> new Time(List.of(new long[]{13000, 23999}), "");
                            default -> throw new IllegalArgumentException(
                                    "time: active, inactive, day or night, not " + e.getAsString());
                        };
                    }
                    JsonObject o = object(e, "time");
                    // A habit key takes precedence, and any windows written in the same object are
                    // then not read.
                    if (o.has("habit")) {
                        String habit = o.get("habit").getAsString();
                        if (!habit.equals("active") && !habit.equals("inactive")) {
                            throw new IllegalArgumentException("time.habit: active or inactive, not " + habit);
                        }
                        return new Time(List.of(), habit);
                    }
                    List<long[]> windows = new ArrayList<>();
                    for (JsonElement w : o.getAsJsonArray("windows")) {
                        JsonArray pair = w.getAsJsonArray();
                        // Each window is read from the first two numbers of its pair, as a start
                        // and end tick.
                        windows.add(new long[]{pair.get(0).getAsLong(), pair.get(1).getAsLong()});
                    }
                    // An empty windows array would make the condition always fail, so it is
                    // refused here.
                    if (windows.isEmpty()) throw new IllegalArgumentException("time: no windows and no habit");
                    return new Time(List.copyOf(windows), "");
                }),
                Map.entry("moon", e -> {
                    if (e.isJsonPrimitive()) {
                        String v = e.getAsString();
                        return switch (v) {
                            // Phase 0 is the full moon and phase 4 the new moon in the game's
                            // eight-phase cycle.
                            case "full" -> new Moon(Set.of(0));
                            case "new" -> new Moon(Set.of(4));
                            default -> throw new IllegalArgumentException(
                                    "moon: full, new or {\"phases\": [0..7]}, not " + v);
                        };
                    }
                    Set<Integer> phases = new HashSet<>();
                    // The object form takes whatever integers are listed in phases. Duplicates
                    // collapse in the set.
                    for (JsonElement p : object(e, "moon").getAsJsonArray("phases")) {
                        phases.add(p.getAsInt());
                    }
                    return new Moon(Set.copyOf(phases));
                }),
                Map.entry("weather", e -> {
                    String v = e.getAsString();
                    // Refusing other words here is what makes the default branch in Weather.test
                    // mean thunder.
                    if (!Set.of("clear", "rain", "thunder").contains(v)) {
                        throw new IllegalArgumentException("weather: clear, rain or thunder, not " + v);
                    }
                    return new Weather(v);
                }),
                Map.entry("temperature", e -> {
                    JsonObject o = object(e, "temperature");
                    // The min and max keys sit in the same object as precipitation, for example
                    // {"max": 0.15, "precipitation": "snow"}.
                    Range range = new Range(
                            o.has("min") ? o.get("min").getAsDouble() : Double.NEGATIVE_INFINITY,
                            o.has("max") ? o.get("max").getAsDouble() : Double.POSITIVE_INFINITY);
                    return new Temperature(range,
                            o.has("precipitation") ? o.get("precipitation").getAsString().toLowerCase(Locale.ROOT) : "");
                }),
                Map.entry("block_below", e -> new BlockBelow(Ref.list(refs(e, "block_below"), "block_below"))),
                Map.entry("nearby_block", e -> {
                    JsonObject o = object(e, "nearby_block");
                    return new NearbyBlock(
                            Ref.list(o.get("is"), "nearby_block"),
                            reach(o, "radius", 4),
                            Math.max(1, o.has("min_count") ? o.get("min_count").getAsInt() : 1));
                }),
                Map.entry("fluid", e -> {
                    // Accepts only the three words, so Fluid.test has no unexpected kind to
                    // handle.
                    String v = e.getAsString();
                    if (!Set.of("none", "water", "lava").contains(v)) {
                        throw new IllegalArgumentException("fluid: none, water or lava, not " + v);
                    }
                    return new Fluid(v);
                }),
                Map.entry("structure", e -> new StructureAt(Ref.list(refs(e, "structure"), "structure"))),
                Map.entry("poi", e -> {
                    JsonObject o = object(e, "poi");
                    // The type key is required; within defaults to 32 and is not clamped.
                    return new Poi(Ref.list(o.get("type"), "poi"),
                            o.has("within") ? o.get("within").getAsInt() : 32);
                }),
                Map.entry("near_roost", e -> {
                    JsonObject o = object(e, "near_roost");
                    // Defaults: within 96 blocks, occupied roosts allowed, and an empty kind,
                    // which matches any roost.
                    return new NearRoost(
                            o.has("within") ? o.get("within").getAsInt() : 96,
                            o.has("empty") && o.get("empty").getAsBoolean(),
                            o.has("kind") ? o.get("kind").getAsString() : "");
                }),
                Map.entry("kin_nearby", e -> {
                    JsonObject o = object(e, "kin_nearby");
                    // The radius and the min and max bounds all come from one object, for example
                    // {"radius": 16, "max": 3}.
                    return new KinNearby(o.has("radius") ? o.get("radius").getAsDouble() : 32.0,
                            Range.of(e, "kin_nearby"));
                }),
                Map.entry("creatures_nearby", e -> {
                    JsonObject o = object(e, "creatures_nearby");
                    // max has no default and must be given.
                    return new CreaturesNearby(o.has("radius") ? o.get("radius").getAsDouble() : 64.0,
                            o.get("max").getAsInt());
                }),
                Map.entry("player_distance", e -> new PlayerDistance(Range.of(e, "player_distance"))),
                Map.entry("from_world_spawn", e -> new FromWorldSpawn(object(e, "from_world_spawn").get("min").getAsDouble())),
                Map.entry("world_age", e -> new WorldAge(object(e, "world_age").get("min_days").getAsLong())),
                Map.entry("difficulty", e -> {
                    // Case does not matter: "Hard" is upper-cased to HARD before valueOf.
                    String v = object(e, "difficulty").get("min").getAsString();
                    try {
                        return new DifficultyAtLeast(Difficulty.valueOf(v.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException bad) {
                        // valueOf's own error is replaced by one that lists the accepted words.
                        throw new IllegalArgumentException(
                                "difficulty.min: peaceful, easy, normal or hard, not " + v);
                    }
                }),
                Map.entry("advancement", e -> {
                    ResourceLocation id = ResourceLocation.tryParse(
                            object(e, "advancement").get("id").getAsString());
                    if (id == null) throw new IllegalArgumentException("advancement.id: not an id");
                    return new Advancement(id);
                }),
                Map.entry("slope", e -> {
                    JsonObject o = object(e, "slope");
                    // The radius is clamped to 0..8 and then raised to at least 1. A radius of 0
                    // becomes 1, which samples offsets -1 and 1, so four columns.
                    return new Slope(o.get("min_rise").getAsInt(), Math.max(1, reach(o, "radius", 4)));
                }),
                Map.entry("cave_size", e ->
                        new CaveSize(object(e, "cave_size").get("min_air").getAsInt()))
        );
    }

    static SpawnCondition parse(JsonElement element) {
        // A condition is exactly one key and its value, for example {"y": {"min": 40}}. An object
        // with two keys is refused rather than reading only one.
        if (!element.isJsonObject() || element.getAsJsonObject().size() != 1) {
            throw new IllegalArgumentException("a condition is an object with one key, its name: " + element);
        }
        Map.Entry<String, JsonElement> only = element.getAsJsonObject().entrySet().iterator().next();
        // Built-in readers are consulted before registered ones.
        var reader = Readers.ALL.get(only.getKey());
        if (reader == null) reader = Readers.HOSTS.get(only.getKey());
        if (reader == null) {
            // A sorted copy of both tables' names keeps the error message stable and easy to scan.
            Set<String> known = new TreeSet<>(Readers.ALL.keySet());
            known.addAll(Readers.HOSTS.keySet());
            throw new IllegalArgumentException(
                    "unknown condition '" + only.getKey() + "' (known: " + known + ")");
        }
        // Errors from the reader itself pass through unchanged to the caller.
        return reader.apply(only.getValue());
    }

    /**
     * Registers a reader for a further condition name: one reader for one name.
     * A name that already has a reader is an error.
     *
     * @param name the condition's name
     * @param read what that name's value means, read from it
     */
    static void register(String name, Function<JsonElement, SpawnCondition> read) {
        // Built-in names are refused first. putIfAbsent then both stores the reader and detects a
        // name that is already taken, in one atomic step, and an existing reader is never
        // replaced.
        if (Readers.ALL.containsKey(name) || Readers.HOSTS.putIfAbsent(name, read) != null) {
            throw new IllegalArgumentException("spawn condition '" + name + "' is already read");
        }
    }
}
