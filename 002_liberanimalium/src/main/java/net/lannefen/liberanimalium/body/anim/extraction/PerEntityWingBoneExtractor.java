package net.lannefen.liberanimalium.body.anim.extraction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.minecraft.world.phys.Vec3;

/**
 * Extracts and caches Y-axis rotation of wing bones.
 * Tracks per-tick angular velocity between readings.
 */
public class PerEntityWingBoneExtractor {

    /**
     * Cached wing bone data with angular velocity tracking.
     */
    public static class WingBoneData {
        public final int entityId;
        /** Left wing bone Y rotation. */
        public final float leftRotationY;
        /** Right wing bone Y rotation. */
        public final float rightRotationY;

        /** Left wing Y angular velocity (rate of change per tick). */
        public final float leftAngularVelocityY;
        /** Right wing Y angular velocity (rate of change per tick). */
        public final float rightAngularVelocityY;

        /** Game time when this data was extracted. */
        public final long timestamp;

        public WingBoneData(int entityId, float leftRotY, float rightRotY,
                           float leftVelY, float rightVelY, long timestamp) {
            this.entityId = entityId;
            this.leftRotationY = leftRotY;
            this.rightRotationY = rightRotY;
            this.leftAngularVelocityY = leftVelY;
            this.rightAngularVelocityY = rightVelY;
            this.timestamp = timestamp;
        }

        /**
         * Returns true if this cache entry is still valid (within 10-tick TTL).
         */
        public boolean isValid(long currentTime) {
            // Same 10-tick window as the head cache. A reading at tick 50 is valid through 59.
            long CACHE_TTL = 10L;
            return (currentTime - timestamp) < CACHE_TTL;
        }

        /**
         * Get the extracted data for a specific wing.
         */
        public WingData getWingData(String side) {
            // Case-sensitive: any side other than exactly "left", including "L", returns the right
            // wing. A null side throws.
            if (side.equals("left")) {
                return new WingData(leftRotationY, leftAngularVelocityY);
            } else {
                return new WingData(rightRotationY, rightAngularVelocityY);
            }
        }
    }

    /** Per-wing data retrieval (rotation + angular velocity). */
    public static class WingData {
        public final float rotationY;
        public final float angularVelocityY;

        public WingData(float rotY, float velY) {
            this.rotationY = rotY;
            this.angularVelocityY = velY;
        }
    }

    // Cache: entityId -> WingBoneData (most recent extraction)
    private static final Map<Integer, WingBoneData> wingDataCache = new ConcurrentHashMap<>();
    // Previous tick data for velocity computation
    private static final Map<Integer, WingBoneData> previousDataCache = new ConcurrentHashMap<>();

    // Cleanup tracking
    private static long lastCleanupTime = 0L;
    private static final long CLEANUP_INTERVAL = 200L;  // 10 seconds
    private static final long MAX_CACHE_AGE = 100L;     // 5 seconds

    /**
     * Read wing bone Y rotations and store them in the cache.
     *
     * @param entityId The body entity ID (for cache keying)
     * @param entityName The body entity name
     * @param leftWingBone The left wing bone (may be null).
     * @param rightWingBone The right wing bone (may be null).
     * @param currentTime The current game time (for TTL and delta computation).
     */
    public static void extractAndStore(int entityId, String entityName,
                                       AzBone leftWingBone, AzBone rightWingBone,
                                       long currentTime) {
        // With both bones absent nothing is stored, and the existing entry ages out under the TTL.
        if (leftWingBone == null && rightWingBone == null) {
            return;  // No wing bones given
        }

        // Read Y-axis rotation from each wing bone; a missing bone reads as zero
        float leftRotY = leftWingBone == null ? 0f : leftWingBone.getRotY();
        float rightRotY = rightWingBone == null ? 0f : rightWingBone.getRotY();

        store(entityId, leftRotY, rightRotY, currentTime);
    }

    /**
     * Store a pair of Y rotations with the cross-tick velocity computation.
     */
    static void store(int entityId, float leftRotY, float rightRotY, long currentTime) {
        WingBoneData existingCurrent = wingDataCache.get(entityId);
        // Only a reading from an earlier tick becomes "previous". A second store in the same tick
        // keeps the earlier tick's reading as the baseline instead of measuring against itself
        // with a zero gap.
        if (existingCurrent != null && existingCurrent.timestamp < currentTime) {
            // Move current to previous cache if it's from an earlier tick
            previousDataCache.put(entityId, existingCurrent);
        }

        // Compute angular velocity as a rate if we have earlier data
        float leftVelocityY = 0f;
        float rightVelocityY = 0f;
        WingBoneData previousData = previousDataCache.get(entityId);
        if (previousData != null) {
            // The previous reading may be old. velocityOverGap zeroes any gap outside 1 to 5
            // ticks.
            long gap = currentTime - previousData.timestamp;
            leftVelocityY = velocityOverGap(leftRotY, previousData.leftRotationY, gap);
            rightVelocityY = velocityOverGap(rightRotY, previousData.rightRotationY, gap);
        }

        // Create and store new data
        WingBoneData newData = new WingBoneData(
            entityId,
            leftRotY,
            rightRotY,
            leftVelocityY,
            rightVelocityY,
            currentTime
        );
        // The new reading replaces the current entry unconditionally, including a same-tick
        // reading.
        wingDataCache.put(entityId, newData);

        // Periodic cleanup
        performCacheCleanupIfNeeded(currentTime);
    }

    /**
     * Wing angular velocity as a per-tick rate over the game-time gap between readings. Only gaps of
     * 1 to 5 ticks carry a velocity; any other gap yields zero.
     */
    static float velocityOverGap(float now, float before, long gap) {
        // Example: now 0.9, before 0.5, gap 2 gives 0.2 per tick. A gap of 0, a negative gap or a
        // gap of 6 gives 0.
        return (gap >= 1 && gap <= 5) ? (now - before) / gap : 0f;
    }

    /**
     * Retrieve wing bone data for a body if available and valid.
     *
     * @param entityId The body entity ID
     * @param currentTime The current game time
     * @return WingBoneData if available and within TTL, null otherwise
     */
    @Nullable
    public static WingBoneData getWingBoneData(int entityId, long currentTime) {
        WingBoneData data = wingDataCache.get(entityId);
        if (data == null) {
            return null;
        }

        // Check TTL
        if (!data.isValid(currentTime)) {
            // Both maps are dropped, so the next store starts with no baseline and reports zero
            // velocity.
            wingDataCache.remove(entityId);
            previousDataCache.remove(entityId);
            return null;
        }

        return data;
    }

    /**
     * Periodic cleanup of stale cache entries.
     */
    private static void performCacheCleanupIfNeeded(long currentTime) {
        // At most one sweep per 200 ticks, triggered only from store.
        if (currentTime - lastCleanupTime < CLEANUP_INTERVAL) {
            return;
        }
        lastCleanupTime = currentTime;

        // Remove entries older than MAX_CACHE_AGE
        wingDataCache.entrySet().removeIf(
            entry -> (currentTime - entry.getValue().timestamp) > MAX_CACHE_AGE
        );
        // Previous readings are pruned by the same 100-tick age as current ones.
        previousDataCache.entrySet().removeIf(
            entry -> (currentTime - entry.getValue().timestamp) > MAX_CACHE_AGE
        );
    }

    /**
     * Clear all cached data.
     */
    public static void clearCache() {
        wingDataCache.clear();
        previousDataCache.clear();
    }

    /**
     * Get cache size.
     */
    public static int getCacheSize() {
        return wingDataCache.size();
    }

    /**
     * Check if data exists for a body.
     */
    public static boolean hasDataFor(int entityId) {
        return wingDataCache.containsKey(entityId);
    }

    /**
     * Extract world-space wing tip positions. The tip comes from the membrane bone, falling back to
     * the bare {@code _wing_fingertip} bone; its world position is resolved against the body's position.
     *
     * @return the left/right tip world positions, or {@code null} if either tip bone or its world position is missing.
     */
    @Nullable
    public static WingTipData extractWorldTipPositions(FaunaBase body, AzBakedModel model, float partialTick) {
        AzBone leftTip = tipBone(model, "L");
        AzBone rightTip = tipBone(model, "R");
        // Both tips are required. A model with a tip bone on only one side yields null.
        if (leftTip == null || rightTip == null) return null;
        // Anchored to the body's tick position, not the partial-tick drawn position used for head
        // bones.
        Vec3 bodyAt = body.position();
        Vec3 left = BonePalettes.worldPosition(body.getId(), leftTip.getName(), bodyAt);
        Vec3 right = BonePalettes.worldPosition(body.getId(), rightTip.getName(), bodyAt);
        if (left == null || right == null) return null;
        return new WingTipData(left, right);
    }

    /** A side's wing tip bone: the membrane bone if present, else the bare fingertip bone. */
    @Nullable
    static AzBone tipBone(AzBakedModel model, String side) {
        // Bone names are built from the side prefix, for example "L_wing_fingertip_membrane", and
        // the membrane bone is preferred when both exist.
        AzBone membrane = model.getBoneOrNull(side + "_wing_fingertip_membrane");
        return membrane != null ? membrane : model.getBoneOrNull(side + "_wing_fingertip");
    }

    /** World-space left/right wing tip positions from {@link #extractWorldTipPositions}. */
    public record WingTipData(Vec3 leftTip, Vec3 rightTip) {}
}
