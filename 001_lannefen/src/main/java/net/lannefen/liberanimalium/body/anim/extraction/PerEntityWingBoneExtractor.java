package net.lannefen.liberanimalium.body.anim.extraction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.minecraft.world.phys.Vec3;

/**
 * Per-entity wing bone extractor.
 *
 * <p>Caches wing bone rotations and angular velocities per entity, giving
 * direct bone data access without global state.
 */
public class PerEntityWingBoneExtractor {
    
    /**
     * Cached wing bone data for a single entity.
     */
    public static class WingBoneData {
        public final int entityId;
        public final float leftRotationY;
        public final float rightRotationY;
        public final float leftAngularVelocityY;
        public final float rightAngularVelocityY;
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
         * Check if this data is still valid (not too old).
         */
        public boolean isValid(long currentTime) {
            // Same window as head data: ages 0 to 9 ticks are valid.
            long maxAge = 10; // 10 ticks max age
            return (currentTime - timestamp) < maxAge;
        }
        
        /**
         * Get wing data for a specific side.
         */
        public WingData getWingData(String side) {
            // Any side other than exactly "left" gets the right wing. A null side throws
            // NullPointerException.
            if (side.equals("left")) {
                return new WingData(leftRotationY, leftAngularVelocityY);
            } else {
                return new WingData(rightRotationY, rightAngularVelocityY);
            }
        }
    }
    
    /**
     * Wing data for a single wing.
     */
    public static class WingData {
        public final float rotationY;
        public final float angularVelocityY;
        
        public WingData(float rotY, float velY) {
            this.rotationY = rotY;
            this.angularVelocityY = velY;
        }
    }
    
    // Per-entity cache of wing bone data
    private static final Map<Integer, WingBoneData> wingDataCache = new ConcurrentHashMap<>();
    
    
    // Previous frame data for velocity calculation
    private static final Map<Integer, WingBoneData> previousDataCache = new ConcurrentHashMap<>();
    
    // Cleanup timing
    private static long lastCleanupTime = 0;
    private static final long CLEANUP_INTERVAL = 200; // 10 seconds at 20 TPS
    private static final long MAX_CACHE_AGE = 100; // 5 seconds at 20 TPS
    
    /**
     * Extract and store wing bone data from the current animation state.
     */
    public static void extractAndStore(int entityId, String entityName, 
                                      Bone leftWingBone, Bone rightWingBone, 
                                      long currentTime) {
        if (leftWingBone == null && rightWingBone == null) {
            return; // No wings to track
        }
        
        // A missing wing reads as 0, so its velocity stays 0.
        float leftRotY = leftWingBone == null ? 0f : leftWingBone.getRotY();
        float rightRotY = rightWingBone == null ? 0f : rightWingBone.getRotY();

        store(entityId, leftRotY, rightRotY, currentTime);
    }

    /**
     * The cache-and-difference half of {@link #extractAndStore}, without the
     * {@link Bone} reads: angular velocity is the difference of two yaw readings
     * over their tick gap.
     */
    static void store(int entityId, float leftRotY, float rightRotY, long currentTime) {

        // Store previous data before updating (currentTime guard prevents duplicate stores
        // when extractAndStore is called multiple times within the same game tick)
        WingBoneData existingCurrent = wingDataCache.get(entityId);
        // Only a reading from an earlier tick rolls over into the previous slot. Repeated calls
        // within one tick overwrite the current reading, so velocity stays measured against the
        // last tick's final reading.
        if (existingCurrent != null && existingCurrent.timestamp < currentTime) {
            previousDataCache.put(entityId, existingCurrent);
        }
        
        // Calculate angular velocity if we have previous data
        float leftAngularVelocityY = 0f;
        float rightAngularVelocityY = 0f;
        
        // On the first store for an entity there is no previous reading, and both velocities are
        // 0.
        WingBoneData previousData = previousDataCache.get(entityId);
        if (previousData != null) {
            leftAngularVelocityY = velocityOverGap(
                    leftRotY, previousData.leftRotationY, currentTime - previousData.timestamp);
            rightAngularVelocityY = velocityOverGap(
                    rightRotY, previousData.rightRotationY, currentTime - previousData.timestamp);
        }
        
        // Store the data
        WingBoneData data = new WingBoneData(
                entityId,
                leftRotY,
                rightRotY,
                leftAngularVelocityY,
                rightAngularVelocityY,
                currentTime
        );
        
        wingDataCache.put(entityId, data);

        // Periodic cleanup
        performCacheCleanupIfNeeded(currentTime);
    }

    /**
     * Per-tick angular velocity from two yaw readings and the ticks between them.
     *
     * <p>Gaps shorter than one tick or longer than five ticks give zero.
     */
    static float velocityOverGap(float now, float before, long gapTicks) {
        // A gap of 0 (same tick) or negative (time went back) gives 0, as does a reading more than
        // 5 ticks old. Example: yaw 30 at tick 10 and 36 at tick 13 gives (36 - 30) / 3 = 2 per
        // tick.
        if (gapTicks < 1 || gapTicks > 5) return 0f;
        return (now - before) / gapTicks;
    }

    /**
     * Get wing bone data for a specific entity.
     */
    @Nullable
    public static WingBoneData getWingBoneData(int entityId, long currentTime) {
        WingBoneData data = wingDataCache.get(entityId);
        if (data == null) {
            return null;
        }
        
        // Check if data is still valid
        if (!data.isValid(currentTime)) {
            wingDataCache.remove(entityId);
            // Dropping the previous reading too makes the next store start from zero velocity
            // instead of differencing against expired data.
            previousDataCache.remove(entityId);
            return null;
        }
        
        return data;
    }
    
    
    /**
     * Perform cache cleanup if enough time has passed since the last cleanup.
     */
    private static void performCacheCleanupIfNeeded(long currentTime) {
        // Cleanup runs only from store, with the same static timer rules as the head cache: first
        // sweep at game time 200 or later.
        if (currentTime - lastCleanupTime < CLEANUP_INTERVAL) {
            return;
        }
        
        lastCleanupTime = currentTime;
        
        // Remove expired entries
        wingDataCache.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue().timestamp) > MAX_CACHE_AGE);

        // Previous readings age out on their own timestamps, independent of the current entry.
        previousDataCache.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue().timestamp) > MAX_CACHE_AGE);
    }
    
    /**
     * Clear all cached wing data.
     * Should be called when the animation system is reset.
     */
    public static void clearCache() {
        wingDataCache.clear();
        previousDataCache.clear();
    }
    
    /**
     * Get the current cache size (for debugging).
     */
    public static int getCacheSize() {
        return wingDataCache.size();
    }
    
    /**
     * Check if an entity has cached wing data.
     */
    public static boolean hasDataFor(int entityId) {
        return wingDataCache.containsKey(entityId);
    }

    // ========== Wing Tip Extraction ==========

    /**
     * Snapshot of the world-space left/right wing tip positions for a body.
     */
    public record WingTipData(Vec3 leftTip, Vec3 rightTip) {}

    /**
     * Extract the world-space wing tip positions from the body's bone palette.
     *
     * <p>Uses the tip bone of each side (see {@link #tipBone}) via
     * {@link BonePalettes#worldPosition}. Returns {@code null} when either side's tip bone
     * is missing or has no world position.
     */
    @Nullable
    public static WingTipData extractWorldTipPositions(FaunaBase body, Skeleton model, float partialTick) {
        // Sides are the "L" and "R" bone-name prefixes, unlike the "left" key used by getWingData.
        Bone leftTipBone = tipBone(model, "L");
        Bone rightTipBone = tipBone(model, "R");

        // Both tip bones are required, so a rig with one wing gets no tip data.
        if (leftTipBone == null || rightTipBone == null) {
            return null;
        }

        // Read the body position once for both sides.
        Vec3 entityPos = body.position();

        Vec3 leftTip = BonePalettes.worldPosition(body.getId(), leftTipBone.getName(), entityPos);
        Vec3 rightTip = BonePalettes.worldPosition(body.getId(), rightTipBone.getName(), entityPos);

        // A null position for either side discards both.
        if (leftTip == null || rightTip == null) {
            return null;
        }

        return new WingTipData(leftTip, rightTip);
    }

    /**
     * The tip bone for a side: the fingertip membrane bone, or the plain fingertip bone
     * when the rig has no membrane bone.
     */
    @Nullable
    static Bone tipBone(Skeleton model, String side) {
        // The membrane bone is preferred when both exist.
        Bone membrane = model.getBoneOrNull(side + "_wing_fingertip_membrane");
        return membrane != null ? membrane : model.getBoneOrNull(side + "_wing_fingertip");
    }

}
