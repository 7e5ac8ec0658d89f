package net.lannefen.liberanimalium.roost;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;

/**
 * Lookup of roosts through the level's points of interest.
 */
public final class Roosts {

    /** The {@link PoiType}s that count as roosts. */
    private static final Set<ResourceKey<PoiType>> TYPES = ConcurrentHashMap.newKeySet();

    private Roosts() {} // static accessor, instantiation is an error

    /** Registers a POI type as a roost, so the search finds it. */
    public static void announce(ResourceKey<PoiType> type) {
        // Announcing a type twice changes nothing.
        TYPES.add(type);
    }

    static boolean isRoost(Holder<PoiType> type) {
        // A holder without a key is never a roost.
        return type.unwrapKey().map(TYPES::contains).orElse(false);
    }

    /**
     * Roosts nearest first, within {@link RoostTuning#CLAIM_RANGE} and at most
     * {@link RoostTuning#CANDIDATES} of them.
     */
    public static java.util.List<BlockPos> nearest(ServerLevel level, BlockPos origin) {
        return nearest(level, origin, RoostTuning.CLAIM_RANGE, RoostTuning.CANDIDATES);
    }

    /**
     * Roosts nearest first, within {@code radius} and at most {@code limit} of them.
     */
    public static java.util.List<BlockPos> nearest(ServerLevel level, BlockPos origin, int radius, int limit) {
        // No roost type announced: nothing to search for.
        if (TYPES.isEmpty()) return java.util.List.of();
        // Occupancy ANY finds occupied and free roosts alike. The limit keeps the nearest, and the
        // list cannot be modified.
        return level.getPoiManager()
                .findAllClosestFirstWithType(Roosts::isRoost, pos -> true, origin, radius, PoiManager.Occupancy.ANY)
                .limit(limit)
                .map(com.mojang.datafixers.util.Pair::getSecond)
                .toList();
    }
}
