package net.lannefen.liberanimalium.body.anim.data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.minecraft.world.phys.Vec3;

/**
 * Extractor for a body's current head-bone world position. Caches results per-entity for downstream
 * consumers. Muzzle sampling uses {@link #resolveMouthPosition}: a cached or tracked mouth, else the
 * head position, else the body eye position.
 */
public class PerEntityHeadMatrixExtractor {

    /**
     * Cached head-position data for a single body.
     */
    public static class HeadPositionData {
        /**
         * Immutable. Every update replaces the map entry with a new instance.
         */
        public final int entityId;
        /** Primary head position in world space. */
        public final Vec3 primaryHeadPosition;
        /** Secondary head position in world space. */
        public final Vec3 secondaryHeadPosition;
        /** Mouth position in world space. */
        public final Vec3 mouthPosition;
        /** Whether {@link #mouthPosition} was stored as exact. */
        public final boolean mouthExact;
        /** Timestamp of extraction (game time). */
        public final long extractionTime;

        public HeadPositionData(int entityId, Vec3 primaryHeadPosition, Vec3 secondaryHeadPosition, Vec3 mouthPosition, boolean mouthExact, long extractionTime) {
            this.entityId = entityId;
            this.primaryHeadPosition = primaryHeadPosition;
            this.secondaryHeadPosition = secondaryHeadPosition;
            this.mouthPosition = mouthPosition;
            this.mouthExact = mouthExact;
            this.extractionTime = extractionTime;
        }

        /**
         * Check if this data is still valid (not expired).
         */
        public boolean isValid(long currentTime) {
            // Cache TTL: 10 ticks
            long CACHE_TTL = 10L;
            // Valid for 10 ticks. Extracted at 100, it is valid through 109 and stale at 110. A
            // current time earlier than the extraction time also counts as valid.
            return (currentTime - extractionTime) < CACHE_TTL;
        }
    }

    // Map: entityId -> HeadPositionData
    private static final Map<Integer, HeadPositionData> headPositionCache = new ConcurrentHashMap<>();

    // Cleanup interval: check for stale entries every 200 ticks
    private static long lastCleanupTime = 0L;
    /**
     * The sweep runs at most once per 200 ticks and only from extractAndStore. Entries between the
     * 10-tick TTL and the 100-tick age stay until a read or a sweep removes them.
     */
    private static final long CLEANUP_INTERVAL = 200L;
    // Maximum age for cache entries before cleanup: 100 ticks
    private static final long MAX_CACHE_AGE = 100L;

    /**
     * Extract the primary head bone position and, if given, the secondary head bone position,
     * and store them for this body.
     */
    public static void extractAndStore(FaunaBase body, AzBone headBone, @Nullable AzBone secondHeadBone,
                                         float partialTick) {
        // Timestamps are in game ticks, so every render frame within one tick shares this value.
        // The "same frame" checks in storeMouthPosition therefore mean "same tick".
        long currentTime = body.level().getGameTime();

        // Extract primary head position
        Vec3 primaryHeadPos = extractBoneWorldPosition(body, headBone, partialTick);
        // With no primary head position nothing is written, and any earlier entry stays as it was.
        if (primaryHeadPos == null) return;

        // Extract secondary head position if available
        Vec3 secondaryHeadPos = null;
        if (secondHeadBone != null) {
            secondaryHeadPos = extractBoneWorldPosition(body, secondHeadBone, partialTick);
        }

        // Carry forward a mouth stored this tick, or an exact one while the previous entry is still
        // valid; otherwise the mouth starts empty.
        HeadPositionData prior = headPositionCache.get(body.getId());
        Vec3 carriedMouth = (prior != null && (prior.extractionTime == currentTime
            || prior.isValid(currentTime) && prior.mouthExact)) ? prior.mouthPosition : null;

        // A carried-forward mouth is stored as inexact. Within this tick, only an exact mouth can
        // then replace it.
        HeadPositionData data = new HeadPositionData(
            body.getId(),
            primaryHeadPos,
            secondaryHeadPos,
            carriedMouth,
            false,
            currentTime
        );
        headPositionCache.put(body.getId(), data);

        // Periodic cache cleanup to prevent memory leaks
        performCacheCleanupIfNeeded(currentTime);
    }

    /**
     * Stores a mouth position on the body's existing entry. Within the same frame, an exact mouth
     * is never overwritten by an inexact one, and an inexact mouth is not replaced by another inexact one.
     */
    public static void storeMouthPosition(int entityId, Vec3 mouthPosition, boolean exact, long currentTime) {
        HeadPositionData existing = headPositionCache.get(entityId);
        // A mouth is dropped unless extractAndStore has already created an entry for this body.
        if (existing == null) return;
        boolean sameFrame = existing.extractionTime == currentTime;

        // In a later tick any mouth overwrites. In the same tick, an inexact mouth is written only
        // when no mouth is stored yet.
        if (sameFrame && existing.mouthPosition != null && !existing.mouthExact && !exact) return;
        if (sameFrame && existing.mouthExact && !exact) return;

        // The original extraction time is kept, so storing a mouth never extends the entry's TTL.
        headPositionCache.put(entityId, new HeadPositionData(
            entityId,
            existing.primaryHeadPosition,
            existing.secondaryHeadPosition,
            mouthPosition,
            exact,
            existing.extractionTime
        ));
    }

    /**
     * Get cached head-position data for a body if available and still valid.
     *
     * @param entityId The body's entity ID
     * @param currentTime Current game time
     * @return HeadPositionData if available and valid, null otherwise
     */
    @Nullable
    public static HeadPositionData getHeadPositionData(int entityId, long currentTime) {
        HeadPositionData data = headPositionCache.get(entityId);
        if (data == null) return null;

        // Check if cache entry is still valid
        if (!data.isValid(currentTime)) {
            // Reads also evict, so this getter can shrink the map.
            headPositionCache.remove(entityId); // Remove stale entry
            return null;
        }

        return data;
    }

    /**
     * Live head position: the extracted head bone position, else the centre of the first head part,
     * else {@code null}.
     */
    @Nullable
    public static Vec3 resolveHeadPosition(FaunaBase body) {
        HeadPositionData data = getHeadPositionData(body.getId(), body.level().getGameTime());
        // Without a valid extracted head, the centre of the first head part is used. With no head
        // parts the result is null.
        if (data != null && data.primaryHeadPosition != null) return data.primaryHeadPosition;
        List<FaunaPartEntity> heads = body.headParts();
        return heads.isEmpty() ? null : heads.get(0).centre();
    }

    /**
     * Resolved mouth position when one is available. Priority: the cached mouth, then the body's
     * tracked mouth, which may be {@code null}.
     */
    @Nullable
    public static Vec3 mouthPositionOrNull(FaunaBase body) {
        HeadPositionData data = getHeadPositionData(body.getId(), body.level().getGameTime());
        if (data != null && data.mouthPosition != null) return data.mouthPosition;
        // A cached mouth takes precedence over the body's tracked mouth.
        return body.trackedMouth();
    }

    /**
     * Shared projectile-origin resolver. Priority: the mouth position, then the head position,
     * then the eye position.
     */
    public static Vec3 resolveMouthPosition(FaunaBase body) {
        Vec3 resolved = MuzzleAnchor
            .resolve(() -> mouthPositionOrNull(body), () -> resolveHeadPosition(body), body::getEyePosition);
        // The eye position covers a null from the resolver, so this method's result is not null.
        return resolved != null ? resolved : body.getEyePosition();
    }

    /**
     * Which branch produced the resolved muzzle ({@link MuzzleAnchor#source}).
     */
    public static String mouthSource(FaunaBase body) {
        // Both lookups run eagerly. Each one can evict a stale cache entry as a side effect.
        return MuzzleAnchor
            .source(mouthPositionOrNull(body), resolveHeadPosition(body));
    }

    /**
     * Extract a specific bone's world-space position from the baked bone pose and the body's
     * drawn position.
     *
     * @param body The body to extract from
     * @param bone The bone to extract
     * @param partialTick Frame interpolation factor
     * @return World-space position of the bone, or null if extraction failed
     */
    @Nullable
    public static Vec3 extractBoneWorldPosition(FaunaBase body, AzBone bone, float partialTick) {
        if (bone == null) return null;
        // The body's partial-tick position is the base for the bone's world position.
        Vec3 drawnPos = body.getPosition(partialTick);

        // Use the baked pose bone's position, translated by the drawn position.
        var worldPosition = BonePalettes.worldPosition(body.getId(), bone.getName(), drawnPos);
        // Uses the partial-tick position, so the bone follows the interpolated body between ticks.
        return worldPosition;
    }

    /**
     * Cleanup old cached data periodically to prevent memory bloat.
     */
    private static void performCacheCleanupIfNeeded(long currentTime) {
        if (currentTime - lastCleanupTime < CLEANUP_INTERVAL) {
            return; // Not time for cleanup yet
        }

        lastCleanupTime = currentTime;
        // Removing entries while iterating a ConcurrentHashMap is allowed, because its iterators
        // do not throw ConcurrentModificationException.
        for (var entry : headPositionCache.entrySet()) {
            // The comparison is strict, so an entry exactly 100 ticks old survives this sweep.
            if (currentTime - entry.getValue().extractionTime > MAX_CACHE_AGE) {
                headPositionCache.remove(entry.getKey());
            }
        }
    }

    /**
     * Clear all cached head-position data.
     */
    public static void clearCache() {
        headPositionCache.clear();
    }

    /**
     * Get current cache size.
     */
    public static int getCacheSize() {
        return headPositionCache.size();
    }

    /**
     * Check if a body has cached head-position data.
     */
    public static boolean hasDataFor(int entityId) {
        return headPositionCache.containsKey(entityId);
    }
}
