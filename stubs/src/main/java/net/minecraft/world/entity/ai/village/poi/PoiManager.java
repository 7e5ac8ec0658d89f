// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: remembers points of interest by position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private final Map<BlockPos, Record> records = new LinkedHashMap<>();

    public PoiManager() {
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), new Record(pos.immutable(), type));
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        Record r = records.get(pos);
        return r == null ? Optional.empty() : Optional.of(r.type);
    }

    public boolean existsAtPosition(net.minecraft.resources.ResourceKey<PoiType> key, BlockPos pos) {
        Record r = records.get(pos);
        return r != null && r.type.is(key);
    }

    /**
     * One claim per point here, whatever the type's maxTickets, where the game hands out tickets
     * up to that limit and HAS_SPACE means a free ticket remains.
     */
    public boolean take(BlockPos pos) {
        Record r = records.get(pos);
        if (r == null || r.taken) return false;
        r.taken = true;
        return true;
    }

    public boolean release(BlockPos pos) {
        Record r = records.get(pos);
        if (r == null || !r.taken) return false;
        r.taken = false;
        return true;
    }

    private Stream<Record> inRange(Predicate<Holder<PoiType>> typeFilter, BlockPos origin, int radius, Occupancy occupancy) {
        double max = (double) radius * radius;
        return records.values().stream()
                .filter(r -> occupancy.test(r))
                .filter(r -> typeFilter.test(r.type))
                .filter(r -> r.pos.distSqr(origin) <= max);
    }

    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> typeFilter, Predicate<BlockPos> posFilter, BlockPos origin, int radius, Occupancy occupancy) {
        return inRange(typeFilter, origin, radius, occupancy).map(r -> r.pos).filter(posFilter);
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typeFilter, BlockPos origin, int radius, Occupancy occupancy) {
        return findClosest(typeFilter, p -> true, origin, radius, occupancy);
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typeFilter, Predicate<BlockPos> posFilter, BlockPos origin, int radius, Occupancy occupancy) {
        return findAll(typeFilter, posFilter, origin, radius, occupancy).min(Comparator.comparingDouble(p -> p.distSqr(origin)));
    }

    public Stream<Pair<Holder<PoiType>, BlockPos>> findAllClosestFirstWithType(Predicate<Holder<PoiType>> typeFilter, Predicate<BlockPos> posFilter, BlockPos origin, int radius, Occupancy occupancy) {
        return inRange(typeFilter, origin, radius, occupancy)
                .filter(r -> posFilter.test(r.pos))
                .sorted(Comparator.comparingDouble(r -> r.pos.distSqr(origin)))
                .map(r -> Pair.of(r.type, r.pos));
    }

    public long getCountInRange(Predicate<Holder<PoiType>> typeFilter, BlockPos origin, int radius, Occupancy occupancy) {
        return inRange(typeFilter, origin, radius, occupancy).count();
    }

    private static final class Record {
        final BlockPos pos;
        final Holder<PoiType> type;
        boolean taken;

        Record(BlockPos pos, Holder<PoiType> type) {
            this.pos = pos;
            this.type = type;
        }
    }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY;

        boolean test(Record r) {
            return switch (this) {
                case HAS_SPACE -> !r.taken;
                case IS_OCCUPIED -> r.taken;
                case ANY -> true;
            };
        }
    }
}
