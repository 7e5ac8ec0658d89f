package net.lannefen.liberanimalium.body.nav.pathfinding;

import it.unimi.dsi.fastutil.HashCommon;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathTypeCache;
import net.minecraft.world.level.pathfinder.PathfindingContext;

/**
 * A path-type cache for worker threads, installed into a
 * {@link PathfindingContext} in place of its own cache.
 *
 * <p>Each thread keeps a fixed 4096-entry direct-mapped table keyed by the
 * cell's packed position; the table is cleared whenever a different region is
 * queried.
 */
final class WorkerPathTypeCache extends PathTypeCache {

    /**
     * 4096 slots, indexed by the low 12 bits of the mixed position key.
     */
    private static final int SIZE = 1 << 12;
    private static final int MASK = SIZE - 1;
    /**
     * A single shared instance that holds no cells itself. All table state lives per thread in
     * CELLS.
     */
    private static final WorkerPathTypeCache INSTANCE = new WorkerPathTypeCache();

    private static final ThreadLocal<Cells> CELLS = ThreadLocal.withInitial(Cells::new);

    @Nullable
    private static final Field CONTEXT_CACHE = contextCache();

    private WorkerPathTypeCache() { }

    /**
     * Replaces the context's cache with the shared instance by reflection.
     */
    static void install(final PathfindingContext context) {
        if (CONTEXT_CACHE == null)
            throw new IllegalStateException("No path type cache field found on PathfindingContext");
        try {
            CONTEXT_CACHE.set(context, INSTANCE);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException("Cannot replace a pathfinding context's cache", e);
        }
    }

    @Override
    public PathType getOrCompute(final BlockGetter level, final BlockPos pos) {
        return CELLS.get().getOrCompute(level, pos);
    }

    @Nullable
    private static Field contextCache() {
        for (final var field : PathfindingContext.class.getDeclaredFields()) {
            // Matches only a field declared with exactly this type. The first such field is used.
            if (field.getType() != PathTypeCache.class)
                continue;
            try {
                field.setAccessible(true);
                return field;
            } catch (final RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    private static final class Cells {

        private final long[] positions = new long[SIZE];
        private final PathType[] types = new PathType[SIZE]; // null → empty slot
        private WeakReference<BlockGetter> region = new WeakReference<>(null);

        PathType getOrCompute(final BlockGetter level, final BlockPos pos) {
            // An identity comparison. Once the previous region is collected, get() returns null,
            // so any live level triggers a clear.
            if (this.region.get() != level) {
                // A new region: the cached cells describe another one.
                Arrays.fill(this.types, null);
                this.region = new WeakReference<>(level);
            }

            final long key = pos.asLong();
            final int index = (int) HashCommon.mix(key) & MASK;
            // Direct-mapped: a different key in the slot misses and is overwritten by the new
            // cell.
            PathType type = this.positions[index] == key ? this.types[index] : null;
            if (type == null) {
                type = FaunaWalkNodeEvaluator.pathTypeFromState(level, pos);
                this.positions[index] = key;
                this.types[index] = type;
            }
            return type;
        }
    }
}
