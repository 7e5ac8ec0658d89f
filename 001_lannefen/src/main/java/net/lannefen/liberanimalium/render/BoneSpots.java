package net.lannefen.liberanimalium.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The bone-spot cache: a bone position per entity, stored relative
 * to the body, with the tick it was written. A spot older than
 * {@link #STALE_TICKS} is no longer returned.
 */
public final class BoneSpots {

    /** How many ticks a spot may go unwritten before readers stop trusting it. */
    public static final int STALE_TICKS = 5;

    /** Body-relative spot plus the tick it was last written. */
    private record Spot(Vec3 at, long tick) {
    }

    /**
     * Map from entity id to bone name to spot.
     */
    private static final Map<Integer, Map<String, Spot>> SPOTS = new HashMap<>();

    private BoneSpots() {
    }

    /** Records a body-relative spot and the tick it was written. */
    public static void store(int entityId, String bone, Vec3 at, long tick) {
        SPOTS.computeIfAbsent(entityId, k -> new HashMap<>()).put(bone, new Spot(at, tick));
    }

    /**
     * World position of a body's bone spot, or null when none has been
     * stored or the spot has gone stale.
     */
    public static Vec3 get(Entity entity, String bone, long tick) {
        Map<String, Spot> spots = SPOTS.get(entity.getId());
        if (spots == null) return null;
        Spot spot = spots.get(bone);
        // With STALE_TICKS 5, a spot written at tick 100 is returned through tick 105 and gives
        // null from tick 106. A tick earlier than the write gives a negative gap, and the spot is
        // still returned.
        if (spot == null || tick - spot.tick() > STALE_TICKS) return null;
        // Stored relative to the body, so the spot follows the entity's current position.
        return entity.position().add(spot.at());
    }

    public static void forget(int entityId) {
        SPOTS.remove(entityId);
    }
}
