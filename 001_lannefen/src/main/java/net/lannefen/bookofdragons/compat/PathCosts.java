package net.lannefen.bookofdragons.compat;

import net.lannefen.bookofdragons.compat.v21.PathCostsImpl;
import net.minecraft.world.entity.Mob;

/** Pathfinding penalties; delegates to the version-specific implementation. */
public final class PathCosts {

    private PathCosts() {
    }

    /** Sets a dragon's pathfinding penalties for water and rails. */
    public static void applyDragon(Mob mob) {
        // Water becomes blocked for pathing, its border costly, and rails free to cross.
        PathCostsImpl.applyDragon(mob);
    }
}
