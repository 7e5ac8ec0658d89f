package net.lannefen.liberanimalium.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Last recorded position of each tracked bone per entity, stamped with the
 * tick it was recorded on.
 */
public final class BoneSpots {

    /**
     * How long a stored spot stays usable, in ticks.
     */
    public static final int STALE_TICKS = 5;

    private record Spot(Vec3 at, long tick) {
    }

    /**
     * This is a plain HashMap with no locking, and an entity's spots stay until forget is called.
     */
    private static final Map<Integer, Map<String, Spot>> SPOTS = new HashMap<>();

    private BoneSpots() {
    }

    /** Stamped with the caller's tick, so get() compares against the same timebase. */
    public static void store(int entityId, String bone, Vec3 at, long tick) {
        // Storing a spot replaces any earlier one for the same bone.
        SPOTS.computeIfAbsent(entityId, id -> new HashMap<>()).put(bone, new Spot(at, tick));
    }

    /**
     * The recorded spot, or null if there is none or it is older than
     * {@link #STALE_TICKS}.
     */
    public static Vec3 get(int entityId, String bone, long tick) {
        Map<String, Spot> spots = SPOTS.get(entityId);
        if (spots == null) return null;
        Spot spot = spots.get(bone);
        // Staleness is inclusive: a spot stored at tick 100 is returned through tick 105 and gives
        // null from tick 106. A spot with a tick later than the query is still returned.
        if (spot == null || tick - spot.tick() > STALE_TICKS) return null;
        return spot.at();
    }

    /** Drops every spot stored for the entity. */
    public static void forget(int entityId) {
        SPOTS.remove(entityId);
    }
}
