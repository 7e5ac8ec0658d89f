package net.lannefen.liberanimalium.genetics.client;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Pure least-recently-used eviction policy. */
final class CacheEviction {
    private CacheEviction() {}

    /**
     * Closes and removes the least-recently-used entry of {@code cache} whose value is
     * not {@code pinned}; if every entry is pinned nothing is removed (the caller lets
     * the cache grow rather than destroy a live texture). Returns whether an entry was
     * evicted. Iteration order off an access-ordered {@code LinkedHashMap} is oldest-first,
     * so the first unpinned value encountered is the LRU victim.
     */
    static <K, V> boolean evictOldestFree(Map<K, V> cache, Predicate<V> pinned, Consumer<V> close) {
        // Iterating does not count as an access, so the scan leaves the recency order unchanged.
        Iterator<Map.Entry<K, V>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            V value = it.next().getValue();
            if (!pinned.test(value)) {
                // Close runs before removal, so if it throws, the entry stays in the map.
                close.accept(value);
                // Removing through the iterator keeps the scan valid. At most one entry is evicted
                // per call.
                it.remove();
                return true;
            }
        }
        return false;
    }
}
