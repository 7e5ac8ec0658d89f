package net.lannefen.liberanimalium.roost;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;

/**
 * The roost registry: a POI type announces itself to be a roost, and roosts are found through the
 * POI manager by those announced types only.
 */
public final class Roosts {
	/**
	 * A concurrent set, so announce() and lookups need no outside lock.
	 */
	private static final Set<ResourceKey<PoiType>> TYPES = ConcurrentHashMap.newKeySet();

	private Roosts() {}

	/** Marks a POI type as a roost. */
	public static void announce(ResourceKey<PoiType> type) {
		TYPES.add(type);
	}

	static boolean isRoost(Holder<PoiType> type) {
		// A holder without a registry key never counts as a roost.
		return type.unwrapKey().map(TYPES::contains).orElse(false);
	}

	/** Up to {@code limit} roosts within {@code radius}, nearest first. */
	public static List<BlockPos> nearest(ServerLevel sl, BlockPos origin, int radius, int limit) {
		// With no announced types, the POI query is skipped and an empty list is returned.
		if (TYPES.isEmpty()) return List.of();
		return sl.getPoiManager()
			.findAllClosestFirstWithType(
				Roosts::isRoost, pos -> true, origin, radius, PoiManager.Occupancy.ANY)
			.limit(limit)
			.map(Pair::getSecond)
			.toList();
	}
}
