package net.lannefen.bookofdragons.compat.v21;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.PathType;

/** MC 1.21: penalties are set with {@code setPathfindingMalus} on the {@link Mob}. */
public final class PathCostsImpl {

    private PathCostsImpl() {
    }

    public static void applyDragon(Mob mob) {
        // A negative malus makes water impassable. A malus of 8 makes cells next to water costly,
        // and 0 lets rails be crossed freely.
        mob.setPathfindingMalus(PathType.WATER, -1.0F);
        mob.setPathfindingMalus(PathType.WATER_BORDER, 8.0F);
        mob.setPathfindingMalus(PathType.UNPASSABLE_RAIL, 0.0F);
    }
}
