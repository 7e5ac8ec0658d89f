package net.lannefen.liberanimalium.body.nav.pathfinding;

import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.locomotion.DiveModule;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/**
 * Extracts the data inputs a path search needs from a {@link FaunaBase} body:
 * a {@link PathNavigationRegion neighbourhood} around the body, the live
 * mode-cost gates, and the body's locomotion traits.
 */
public final class NavSnapshot {

	/**
	 * Static helpers only; never instantiated.
	 */
	private NavSnapshot() {
	}

	/**
	 * Snapshot the body for a search toward {@code goal}.
	 */
	public static FaunaNeighborSource of(final FaunaBase body, final BlockPos goal) {
		final var frame = Decks.of(body);
		var origin = body.position();
		if (frame != null
				&& SubLevels.inPlot(body.level(), Vec3.atBottomCenterOf(goal))) {
			// Only a plot-local goal moves the snapshot's center into the
			// deck's frame; a world-frame goal keeps the body's world position.
			final var place = Decks.place(frame, origin);
			// A null placement leaves the body's world position as the snapshot's center.
			if (place != null)
				origin = place;
		}
		final var center = BlockPos.containing(origin);
		// The region spans this many blocks on each side of the center. For example, a navRange of
		// 16.2 gives 17 + 24 = 41, so the region is an 83-block cube.
		final var range = (int) Math.ceil(body.navRange()) + 24;
		final var min = center.offset(-range, -range, -range);
		final var max = center.offset(range, range, range);
		final var region = new PathNavigationRegion(body.level(), min, max);

		final var costs = body.effectiveModeCost();

		// The AIR and WATER flags are true only when that mode's effective cost is finite. An
		// infinite cost closes the mode.
		return new FaunaNeighborSource(body, region, min, max, body.currentMode(),
				Float.isFinite(costs.get(MoveMode.AIR)),
				Float.isFinite(costs.get(MoveMode.WATER)),
				body.componentRegistry.get(DiveModule.class) != null,
				body.profile().opensDoors, body.hopHeight(),
				withWater(body.species().movement().hazards(), costs),
				origin);
	}

	/**
	 * Adds a WATER malus derived from the ratio of water to ground cost when
	 * the hazard map has no WATER entry of its own and both costs are finite
	 * with a positive ground cost. Otherwise the hazards are returned as they
	 * are.
	 */
	static Map<PathType, Float> withWater(final Map<PathType, Float> hazards,
			final Map<MoveMode, Float> costs) {
		// An explicit WATER verdict in the hazards always wins.
		if (hazards.containsKey(PathType.WATER))
			return hazards;
		// A missing cost counts as infinite, which means no malus is added.
		final var water = costs.getOrDefault(MoveMode.WATER, Float.POSITIVE_INFINITY);
		final var dry = costs.getOrDefault(MoveMode.GROUND, Float.POSITIVE_INFINITY);
		if (!Float.isFinite(water) || !Float.isFinite(dry) || dry <= 0f)
			return hazards;
		// How much more water costs than dry ground, never negative.
		final var excess = Math.max(0f, water / dry - 1f);
		// The result is a copy, so the caller's hazard map is never modified.
		final var out = new EnumMap<PathType, Float>(PathType.class);
		out.putAll(hazards);
		out.put(PathType.WATER, MoveTuning.hazardMalus(excess));
		return out;
	}
}
