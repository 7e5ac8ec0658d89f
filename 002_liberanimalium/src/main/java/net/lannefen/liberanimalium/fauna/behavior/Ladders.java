package net.lannefen.liberanimalium.fauna.behavior;

import java.util.Set;

/**
 * Index of each laddered drive's rung names: the built-in drives' ladders,
 * plus any registered later.
 */
public final class Ladders {
    private Ladders() {}

    /** Drive id → rung names, lower-cased, in enum order. */
    private static final java.util.Map<String, java.util.List<String>> RUNGS =
        new java.util.concurrent.ConcurrentHashMap<>(build());

    /** Register a drive's rungs; a drive may only be registered once. */
    public static void register(String driveId, Enum<?>[] rungs) {
        // putIfAbsent makes check and insert one atomic step; repeating a built-in drive id also
        // throws.
        if (RUNGS.putIfAbsent(driveId, names(rungs)) != null) {
            throw new IllegalArgumentException("drive '" + driveId + "' already has a ladder");
        }
    }

    private static java.util.Map<String, java.util.List<String>> build() {
        java.util.Map<String, java.util.List<String>> out = new java.util.LinkedHashMap<>();
        out.put("rival", names(Contest.Rung.values()));
        out.put("space", names(Shoo.Rung.values()));
        out.put("buck", names(Buck.Rung.values()));
        out.put("pilfer", names(Pilfer.Rung.values()));
        return java.util.Map.copyOf(out);
    }

    private static java.util.List<String> names(Enum<?>[] values) {
        java.util.List<String> out = new java.util.ArrayList<>(values.length);
        // Locale.ROOT keeps the lower-cased names independent of the default locale, such as the
        // Turkish dotted i.
        for (Enum<?> v : values) out.add(v.name().toLowerCase(java.util.Locale.ROOT));
        return java.util.List.copyOf(out);
    }

    /** Every drive with a ladder. */
    public static Set<String> ladderedDrives() { return RUNGS.keySet(); }

    /** The rungs of one drive's ladder, in enum order, or empty. */
    public static java.util.List<String> rungsOf(String driveId) {
        // An unknown drive id gives an empty list, never null.
        return RUNGS.getOrDefault(driveId, java.util.List.of());
    }
}
