package net.lannefen.liberanimalium.body.anim.data;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Per-entity head position extractor.
 *
 * <p>Keeps a per-entity cache of head and mouth positions that animation controllers
 * can access directly.
 *
 * <p>Key features:
 * <ul>
 *   <li>Per-entity cache instead of global state</li>
 *   <li>Bone position extraction during bone processing</li>
 *   <li>Automatic cleanup of expired data</li>
 *   <li>Type-safe accessors for head positions</li>
 * </ul>
 */
public class PerEntityHeadMatrixExtractor {
    
    /**
     * Cached head position data for a single entity.
     */
    public static class HeadPositionData {
        public final int entityId;
        public final Vec3 primaryHeadOffset;  // Body-relative offset of main head bone
        public final Vec3 secondaryHeadOffset;  // Body-relative offset of secondary head bone
        /** Entity-local offset of the mouth anchor (see {@link #mouthExact}). */
        public final Vec3 mouthOffset;
        /**
         * True when {@link #mouthOffset} is an exact anchor; false when it is only a
         * pose estimate. Within the same frame an estimate never replaces an exact anchor.
         */
        public final boolean mouthExact;
        public final long extractionTime;

        public HeadPositionData(int entityId, Vec3 primaryHeadOffset, Vec3 secondaryHeadOffset,
                                Vec3 mouthOffset, boolean mouthExact, long extractionTime) {
            this.entityId = entityId;
            this.primaryHeadOffset = primaryHeadOffset;
            this.secondaryHeadOffset = secondaryHeadOffset;
            this.mouthOffset = mouthOffset;
            this.mouthExact = mouthExact;
            this.extractionTime = extractionTime;
        }

        // World positions are derived from the stored body-relative offsets.

        /** World position of the mouth anchor, or {@code null} if none has been stored. */
        @Nullable
        public Vec3 mouth(Entity body) {
            return mouthOffset == null ? null : body.position().add(mouthOffset);
        }

        /** World position of the main head bone, or {@code null} if not extracted. */
        @Nullable
        public Vec3 head(Entity body) {
            return primaryHeadOffset == null ? null : body.position().add(primaryHeadOffset);
        }
        
        /**
         * Check if this data is still valid (not too old).
         */
        public boolean isValid(long currentTime) {
            long maxAge = 10; // 10 ticks max age
            // Valid for ages 0 to 9 ticks: stored at tick 100, it is still valid at 109 and
            // expired at 110. A negative age, from game time going back, counts as valid.
            return (currentTime - extractionTime) < maxAge;
        }
    }
    
    // Per-entity cache of head position data
    private static final Map<Integer, HeadPositionData> headPositionCache = new ConcurrentHashMap<>();
    
    // Cleanup timing
    private static long lastCleanupTime = 0;
    /**
     * Cleanup only trims memory: isValid already rejects entries after 10 ticks, well inside
     * MAX_CACHE_AGE.
     */
    private static final long CLEANUP_INTERVAL = 200; // 10 seconds at 20 TPS
    private static final long MAX_CACHE_AGE = 100; // 5 seconds at 20 TPS
    
    /**
     * Extract and store head position data from the current animation state.
     *
     * <p>This should be called during bone processing.
     */
    public static void extractAndStore(FaunaBase body, Bone headBone, 
                                       @Nullable Bone secondHeadBone) {
        // Game time is both the timestamp and the frame identity that storeMouthPosition compares
        // against.
        long currentTime = body.level().getGameTime();
        
        // Extract world positions of the bones
        Vec3 primaryHeadPos = extractBoneWorldPosition(body, headBone);
        if (primaryHeadPos == null) {
            return; // Can't extract if main bone is missing
        }
        
        Vec3 secondaryHeadPos = null;
        if (secondHeadBone != null) {
            secondaryHeadPos = extractBoneWorldPosition(body, secondHeadBone);
        }

        // Keep a mouth anchor stored this frame, or the previous exact one while it is still valid.
        HeadPositionData previous = headPositionCache.get(body.getId());
        // The carried offset is body-relative, so it follows the body. It is re-marked as not
        // exact, so within this frame only an exact anchor can replace it.
        Vec3 carriedMouth = previous != null && (previous.extractionTime == currentTime
                || previous.isValid(currentTime) && previous.mouthExact)
                ? previous.mouthOffset : null;

        // Store the data body-relative, so it stays attached to the body as it moves.
        HeadPositionData data = new HeadPositionData(
                body.getId(),
                primaryHeadPos.subtract(body.position()),
                secondaryHeadPos == null ? null : secondaryHeadPos.subtract(body.position()),
                carriedMouth,
                false,
                currentTime);
        // Replaces the whole entry and refreshes extractionTime. The secondary offset is null when
        // that bone is absent or has no position.
        headPositionCache.put(body.getId(), data);
        
        // Periodic cleanup of stale entries
        performCacheCleanupIfNeeded(currentTime);
    }

    /**
     * Store the mouth anchor for an entity that already has extracted head data.
     *
     * @param exact whether {@code mouthPosition} is an exact anchor rather than a
     *              pose estimate.
     */
    public static void storeMouthPosition(FaunaBase body, Vec3 mouthPosition, boolean exact, long currentTime) {
        HeadPositionData existing = headPositionCache.get(body.getId());
        // Mouth data is only stored against an entry from extractAndStore, so that must run first.
        if (existing == null) return; // no pose extracted: nothing to anchor against yet
        boolean sameFrame = existing.extractionTime == currentTime;
        // Within the same frame an estimate never overwrites a mouth anchor already stored.
        if (sameFrame && existing.mouthOffset != null && !existing.mouthExact && !exact) return;
        if (sameFrame && existing.mouthExact && !exact) return;
        // extractionTime is kept, so storing a mouth anchor never extends the entry's 10-tick
        // validity.
        headPositionCache.put(body.getId(), new HeadPositionData(
                body.getId(),
                existing.primaryHeadOffset,
                existing.secondaryHeadOffset,
                mouthPosition.subtract(body.position()),
                exact,
                existing.extractionTime));
    }
    
    /**
     * Get head position data for a specific entity.
     */
    @Nullable
    public static HeadPositionData getHeadPositionData(int entityId, long currentTime) {
        HeadPositionData data = headPositionCache.get(entityId);
        if (data == null) {
            return null;
        }
        
        // Check if data is still valid
        if (!data.isValid(currentTime)) {
            // Expired entries are dropped on read as well as by periodic cleanup.
            headPositionCache.remove(entityId);
            return null;
        }
        
        return data;
    }
    
    /**
     * Resolve the head position for a body.
     *
     * <p>Prefers the body-relative head offset cached at bone-processing time. Falls back
     * to the centre of the first head part, or {@code null} when there is none.
     */
    @Nullable
    public static Vec3 resolveHeadPosition(FaunaBase body) {
        HeadPositionData d = drawn(body);
        // Falls back when the entry is missing or expired, or on the server. Null only if the body
        // has no head parts.
        return d != null && d.primaryHeadOffset != null
                ? d.head(body)
                : body.headParts().stream().findFirst()
                        .map(FaunaPartEntity::centre)
                        .orElse(null);
    }

    /**
     * Resolve the world position of the mouth/muzzle, or {@code null} if not known.
     *
     * <p>Prefers the per-entity data cache populated during bone processing. Falls back to
     * the host's tracked-mouth position. Callers that need a last-resort value should fall
     * back themselves.
     */
    @Nullable
    public static Vec3 mouthPositionOrNull(FaunaBase body) {
        HeadPositionData d = drawn(body);
        return d != null && d.mouthOffset != null ? d.mouth(body) : body.trackedMouth();
    }

    /** The render-side cache: only read on the client. */
    @Nullable
    private static HeadPositionData drawn(FaunaBase body) {
        // On the server this always yields null, so server-side callers rely on the fallbacks.
        return body.level().isClientSide()
                ? getHeadPositionData(body.getId(), body.level().getGameTime())
                : null;
    }

    /**
     * Resolve the world position of the mouth/muzzle, never returning {@code null}.
     *
     * <p>Resolves via {@link MuzzleAnchor} from the mouth position, the head position and
     * the eye position; if that yields nothing, the eye position is used.
     */
    public static Vec3 resolveMouthPosition(FaunaBase body) {
        // A null from MuzzleAnchor.resolve falls back to the eye position here.
        return Objects.requireNonNullElseGet(
                MuzzleAnchor.resolve(
                        () -> mouthPositionOrNull(body),
                        () -> resolveHeadPosition(body),
                        body::getEyePosition),
                body::getEyePosition);
    }

    /**
     * Describes where the current mouth estimate comes from. Diagnostic only — firing
     * must use {@link #resolveMouthPosition}.
     */
    public static String mouthSource(FaunaBase body) {
        // Both positions are computed before the call, even when only one is needed.
        return MuzzleAnchor.source(
                mouthPositionOrNull(body),
                resolveHeadPosition(body));
    }
    
    /**
     * Extract the world position of a bone from the body's bone palette.
     */
    @Nullable
    public static Vec3 extractBoneWorldPosition(FaunaBase body, Bone bone) {
        if (bone == null) {
            return null;
        }
        // A null result here makes extractAndStore skip the frame for the main head bone.
        return BonePalettes.worldPosition(body.getId(), bone.getName(), body.position());
    }
    
    /**
     * Perform cache cleanup if enough time has passed since the last cleanup.
     */
    private static void performCacheCleanupIfNeeded(long currentTime) {
        // lastCleanupTime is shared by all entities and starts at 0, so the first sweep runs at
        // game time 200 or later. If game time drops below lastCleanupTime, the difference is
        // negative, and sweeps pause until it passes that value plus 200.
        if (currentTime - lastCleanupTime < CLEANUP_INTERVAL) {
            return;
        }
        
        lastCleanupTime = currentTime;
        
        // Remove expired entries
        Iterator<Map.Entry<Integer, HeadPositionData>> iterator = headPositionCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, HeadPositionData> entry = iterator.next();
            // Strictly greater: an entry exactly 100 ticks old survives this sweep.
            if (currentTime - entry.getValue().extractionTime > MAX_CACHE_AGE) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Clear all cached head position data.
     * Should be called when the animation system is reset.
     */
    public static void clearCache() {
        headPositionCache.clear();
    }

    /**
     * Get the current cache size (for debugging).
     */
    public static int getCacheSize() {
        return headPositionCache.size();
    }
    
    /**
     * Check if an entity has cached head position data.
     */
    public static boolean hasDataFor(int entityId) {
        return headPositionCache.containsKey(entityId);
    }
}
