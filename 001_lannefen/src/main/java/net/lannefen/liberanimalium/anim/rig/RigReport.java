package net.lannefen.liberanimalium.anim.rig;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.rig.BoneSink;

/**
 * Guards that record every bone a species names but its model does not have, so a renamed or forgotten bone cannot quietly stop its animation.
 * Each species is checked once.
 */
public final class RigReport {
    private RigReport() {
    }

    /** Species id to the part and chain bones no model bone was found for. */
    private static final Map<String, Set<String>> GHOSTS = new ConcurrentHashMap<>();

    /** Species already checked, so each is walked once rather than every frame. */
    private static final Set<String> CHECKED = ConcurrentHashMap.newKeySet();

    /** Walk a species' chains and record every chain bone that no prefix reaches on
     *  {@code sink}. */
    public static void check(String species, RigSpec spec, BoneSink sink) {
        check(species, spec, List.of(), sink);
    }

    /** Whether {@code species} has already been walked. */
    public static boolean checked(String species) {
        return CHECKED.contains(species);
    }

    /** Walk a species, its part bones and its chains, and record every bone
     *  that {@code sink} does not have. */
    public static void check(String species, RigSpec spec, List<String> partBones, BoneSink sink) {
        if (!CHECKED.add(species)) {
            return;
        }
        Set<String> ghosts = new LinkedHashSet<>();
        for (String bone : partBones) {
            if (!sink.has(bone)) {
                ghosts.add("parts." + bone);
            }
        }
        for (Map.Entry<String, List<String>> chain : spec.chains().entrySet()) {
            for (String bone : chain.getValue()) {
                boolean found = false;
                for (String prefix : spec.prefixes()) {
                    if (sink.has(prefix + bone)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ghosts.add(chain.getKey() + "." + bone);
                }
            }
        }
        if (!ghosts.isEmpty()) {
            GHOSTS.put(species, Set.copyOf(ghosts));
        }
    }

    /** Every species with a ghost and the bones that were not found. */
    public static Map<String, Set<String>> ghosts() {
        return Map.copyOf(GHOSTS);
    }

    /** Total ghost bones across every checked species. Zero is the only healthy reading. */
    public static int ghostCount() {
        int n = 0;
        for (Collection<String> names : GHOSTS.values()) {
            n += names.size();
        }
        return n;
    }

    /** Forget everything, so every species is walked again on its next check. */
    public static void invalidate() {
        GHOSTS.clear();
        CHECKED.clear();
    }

}
