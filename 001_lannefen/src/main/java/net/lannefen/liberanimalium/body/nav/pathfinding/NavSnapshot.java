package net.lannefen.liberanimalium.body.nav.pathfinding;

import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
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
 * Builds the region snapshot and cost settings a neighbor source expands its nodes from,
 * centred on the body.
 */
public final class NavSnapshot {

    private NavSnapshot() {
    }

    /**
     * A snapshot centred on the body — or on its deck placement when the body is on a deck and the
     * goal lies in a plot.
     */
    public static FaunaNeighborSource of(FaunaBase body, BlockPos goal) {
        Vec3 reachFrom = body.position();
        Object deck = Decks.of(body);
        if (deck != null && SubLevels.inPlot(body.level(), Vec3.atBottomCenterOf(goal))) {
            // A null placement keeps the body's own position.
            Vec3 place = Decks.place(deck, reachFrom);
            if (place != null) reachFrom = place;
        }
        // Example: navRange 16.5 gives 17 + 24 = 41, so the region spans 83 blocks per axis.
        int halfRange = (int) Math.ceil(body.navRange()) + 24;
        return around(body, reachFrom, halfRange);
    }

    public static FaunaNeighborSource around(FaunaBase body, int rangeHalf) {
        return around(body, body.position(), rangeHalf);
    }

    private static FaunaNeighborSource around(FaunaBase body, Vec3 centre, int rangeHalf) {
        BlockPos from = BlockPos.containing(centre);
        BlockPos lo = from.offset(-rangeHalf, -rangeHalf, -rangeHalf);
        BlockPos hi = from.offset(rangeHalf, rangeHalf, rangeHalf);
        PathNavigationRegion region = new PathNavigationRegion(body.level(), lo, hi);
        Map<MoveMode, Float> resolved = body.effectiveModeCost();
        // A finite mode cost means the mode is usable. An infinite cost disables it.
        boolean canFly = Float.isFinite(resolved.get(MoveMode.AIR));
        boolean canSwim = Float.isFinite(resolved.get(MoveMode.WATER));
        boolean dives = body.componentRegistry.get(DiveModule.class) != null;
        var tree = body.species().movement();
        return new FaunaNeighborSource(body, region, lo, hi, body.currentMode(),
            canFly, canSwim, dives, body.profile().opensDoors, body.hopHeight(),
            withImmunity(withWater(tree.hazards(), resolved), body.immunity()), centre);
    }

    /** Default hazard costs from the immunity flags: 0 when immune, vanilla's malus otherwise. */
    static Map<PathType, Float> withImmunity(Map<PathType, Float> hazards,
        SpeciesGameplayProfile.Immunity immunity) {
        Map<PathType, Float> read = new EnumMap<>(PathType.class);
        write(read, PathType.DAMAGE_FIRE, immunity.fire());
        write(read, PathType.DANGER_FIRE, immunity.fire());
        write(read, PathType.LAVA, immunity.lava());
        write(read, PathType.DAMAGE_OTHER, immunity.spikes());
        write(read, PathType.DANGER_OTHER, immunity.spikes());
        read.putAll(hazards); // authored hazard costs override the immunity defaults
        return read;
    }

    private static void write(Map<PathType, Float> read, PathType hazard, boolean immune) {
        // Immunity zeroes the cost. Without it, the vanilla malus for that type applies.
        read.put(hazard, immune ? 0.0F : hazard.getMalus());
    }

    /**
     * Adds a water malus from the water-to-ground cost ratio, unless the hazards already price
     * water or either cost is unusable.
     */
    static Map<PathType, Float> withWater(Map<PathType, Float> hazards, Map<MoveMode, Float> effective) {
        // An authored water cost always wins over the derived one.
        if (hazards.containsKey(PathType.WATER)) return hazards;
        float water = effective.getOrDefault(MoveMode.WATER, Float.POSITIVE_INFINITY);
        float ground = effective.getOrDefault(MoveMode.GROUND, Float.POSITIVE_INFINITY);
        // A ground cost of zero or below would make the ratio undefined or negative.
        if (!Float.isFinite(water) || !Float.isFinite(ground) || ground <= 0.0F) return hazards;
        // Copied so the caller's map is never modified.
        Map<PathType, Float> read = new EnumMap<>(PathType.class);
        read.putAll(hazards);
        // Example: water 3 and ground 2 give 3/2 − 1 = 0.5. Water that is cheaper than ground
        // clamps to 0.
        read.put(PathType.WATER, MoveTuning.hazardMalus(Math.max(0.0F, water / ground - 1.0F)));
        return read;
    }
}
