package net.lannefen.liberanimalium.render.vfx;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DETECTION: a breed's nose bone(s), by bone name: bones containing {@code nostril}, else a bone named {@code nose},
 * else a bone named {@code snout}.
 *
 * <p>This only answers "is there a nose, and which bones" so a breed can drive it or not.
 */
public final class NoseRule {
    private NoseRule() {}

    /** PURE rule: the nose bones among {@code boneNames}, or empty if there are none.
     *  Nostril bones win over a {@code nose} bone, which wins over a {@code snout} bone. */
    public static Set<String> noseBones(Collection<String> boneNames) {
        Set<String> nostrils = new LinkedHashSet<>();
        Set<String> nose = new LinkedHashSet<>();
        Set<String> snout = new LinkedHashSet<>();
        for (String name : boneNames) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.contains("nostril")) {
                nostrils.add(name);
            } else if (lower.equals("nose")) {
                nose.add(name);
            } else if (lower.equals("snout")) {
                snout.add(name);
            }
        }
        if (!nostrils.isEmpty()) return nostrils;
        if (!nose.isEmpty()) return nose;
        // Last resort: the snout, only when no nostril or nose bone exists
        return snout;
    }

    // Per-species cache of the resolved nose bones; the first query for a species decides its answer.
    private static final Map<String, Set<String>> KNOWN = new ConcurrentHashMap<>();

    /** The nose bones of {@code species}: the {@code named} bones present in the rig, or the detected ones if none are named. */
    public static Set<String> of(String species, Collection<String> boneNames, Collection<String> named) {
        // Keyed by species only: later calls return the first answer, even with different bone
        // lists.
        return KNOWN.computeIfAbsent(species, id -> {
            if (named.isEmpty()) return Set.copyOf(noseBones(boneNames));
            // Named bones missing from the rig are dropped. If none are present the result is
            // empty, with no fallback to detection.
            return Set.copyOf(named.stream().filter(boneNames::contains).toList());
        });
    }

    /** The cached answer, or empty if {@code of} has not run for this species yet. */
    public static Set<String> known(String species) {
        // Empty here means either no cached query yet or a species with no nose bones.
        return KNOWN.getOrDefault(species, Set.of());
    }
}
