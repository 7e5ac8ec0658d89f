package net.lannefen.liberanimalium.body.anim.data;

/**
 * Locomotion gait pacing: turning horizontal movement into a distance-driven phase.
 */
public final class GaitPhase {

    private GaitPhase() {}

    /** A single farther jump than this is a teleport, not locomotion: the phase holds. */
    public static final double TELEPORT_CLAMP = 3.0;

    /** Distances at or below this are treated as no movement from that source. */
    private static final double SOURCE_EPSILON = 0.001;

    /**
     * The distance this frame's gait should advance by: the horizontal delta movement, else the synced
     * speed when above the epsilon, else the position delta. Teleport-sized distances yield zero.
     */
    public static double distance(double deltaMovementHoriz, float syncedSpeed, double positionDelta) {
        double dist = deltaMovementHoriz;
        if (dist <= SOURCE_EPSILON) {
            // Fallback order example: horizontal 0.0005 and synced 0.2 give 0.2. Horizontal 0 and
            // synced 0 with position delta 0.3 give 0.3.
            dist = syncedSpeed > SOURCE_EPSILON ? syncedSpeed : positionDelta;
        }
        // Only distances above the clamp are zeroed: 3.0 still counts, and 3.01 gives 0.
        return dist > TELEPORT_CLAMP ? 0.0 : dist;
    }

    /**
     * Advances {@code cache}'s gait by {@code distance} once per game tick, shifting the previous
     * phase and accumulating. Returns whether it advanced.
     */
    public static boolean advance(BoneAccessCache cache, int tickCount, double distance) {
        // Repeat calls in the same tick, such as from several render frames, return false without
        // adding, so distance is counted once per tick. The previous phase is shifted before
        // adding, so prev and current span exactly one tick's advance.
        if (cache.getLastGaitTick() == tickCount) return false;
        cache.setLastGaitTick(tickCount);
        cache.setGaitPhasePrev(cache.getGaitPhase());
        cache.setGaitPhase(cache.getGaitPhase() + distance);
        return true;
    }
}
