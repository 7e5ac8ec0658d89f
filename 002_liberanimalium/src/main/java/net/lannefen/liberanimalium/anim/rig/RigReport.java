package net.lannefen.liberanimalium.anim.rig;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Audits a rig against its model once per species, recording ghost bones
 *  — every part or chain bone naming something the body lacks. */
public final class RigReport {
    private RigReport() {}

    /**
     * Species → frozen ghost set. Only species with at least one ghost get an entry.
     */
    private static final Map<String, Set<String>> GHOSTS = new ConcurrentHashMap<>();
    private static final Set<String> CHECKED = ConcurrentHashMap.newKeySet();

    /** Audits chain bones only, with no part bones. */
    public static void check(String species, RigSpec spec, BoneSink sink) {
        check(species, spec, List.of(), sink);
    }

    /** True once a species was audited since the last {@link #invalidate()}. */
    public static boolean checked(String species) {
        return CHECKED.contains(species);
    }

    /** Audits part and chain bones, once per species. A chain bone counts as
     *  present if any rig prefix plus its name is a bone. Every name reported
     *  carries its origin ({@code parts.x} / {@code chainId.x}). */
    public static void check(String species, RigSpec spec, List<String> partBones, BoneSink sink) {
        // CHECKED.add is atomic, so only the first caller per species runs the audit. The species
        // is marked before its audit finishes, so a concurrent caller returns at once and may read
        // an incomplete report.
        if (!CHECKED.add(species)) {
            return;
        }
        Set<String> ghosts = new LinkedHashSet<>();
        // Part bones are looked up by their exact name, with no prefix.
        for (String bone : partBones) {
            if (!sink.has(bone)) {
                ghosts.add("parts." + bone);
            }
        }
        for (Map.Entry<String, List<String>> chain : spec.chains().entrySet()) {
            for (String bone : chain.getValue()) {
                boolean found = false;
                // Prefixes are never empty because RigSpec turns "none" into [""]. With no
                // declared prefix, the bare chain name is tried.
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
            // A clean audit leaves no entry but still counts as checked, so that species is not
            // audited again.
            GHOSTS.put(species, Set.copyOf(ghosts));
        }
    }

    /** Ghost report: species → bone names, parts/chains qualified. */
    public static Map<String, Set<String>> ghosts() {
        // A snapshot that later audits do not change.
        return Map.copyOf(GHOSTS);
    }

    /** Total ghost names across all species. */
    public static int ghostCount() {
        int n = 0;
        for (Collection<String> names : GHOSTS.values()) {
            n += names.size();
        }
        return n;
    }

    /**
     * Clears both maps together, so every species is audited again on its next first pass.
     */
    public static void invalidate() {
        GHOSTS.clear();
        CHECKED.clear();
    }
}
