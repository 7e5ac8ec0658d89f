package net.lannefen.liberanimalium.sound;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Species id → parsed {@link FaunaSoundTable}, rebuilt when {@link FaunaSoundLoader} runs.
 */
public final class FaunaSoundRegistry {
    private FaunaSoundRegistry() {}

    private static final Map<String, FaunaSoundTable> TABLES = new ConcurrentHashMap<>();

    public static void clear() {
        TABLES.clear();
    }

    public static void register(String species, FaunaSoundTable table) {
        // A null species or table is ignored. Ids are lowercased, so ids differing only in case
        // replace one another.
        if (species != null && table != null) TABLES.put(species.toLowerCase(Locale.ROOT), table);
    }

    /** The species' voice table — {@link FaunaSoundTable#EMPTY} if none was loaded. Never
     * null, so call sites fall through to their own default instead of branching on absence. */
    public static FaunaSoundTable of(String species) {
        if (species == null) return FaunaSoundTable.EMPTY;
        // Lookup is case-insensitive through the same lowercasing.
        return TABLES.getOrDefault(species.toLowerCase(Locale.ROOT), FaunaSoundTable.EMPTY);
    }

    public static Set<String> species() {
        // A snapshot copy: later clears or registrations do not show in it.
        return Set.copyOf(TABLES.keySet());
    }
}
