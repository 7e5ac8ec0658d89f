package net.lannefen.liberanimalium.render.membrane;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of {@link MembranePanel} lists, one per species path.
 *
 * <p>Filled by {@link MembraneUvLoader#apply} during resource reload and read through
 * {@link #get}. Replacing a species entry swaps the whole {@link Species} reference, so a
 * concurrent {@link #get} sees either the old or the new panel group.
 */
public final class MembraneDefinitions {

    /**
     * Immutable data for one species: its panels and {@code capturedBones}, the set of bone
     * names the panels reference (corners, fold references and dorsal anchors).
     */
    public record Species(List<MembranePanel> panels, Set<String> capturedBones) {}

    /**
     * ConcurrentHashMap gives lock-free reads alongside a reload, and a per-species put is a
     * single atomic replace.
     */
    private static final Map<String, Species> REGISTRY = new ConcurrentHashMap<>();

    private MembraneDefinitions() {}

    /** Stores {@code panels} as the membrane layout for {@code species}. Overwrites any prior entry. */
    public static void put(String species, List<MembranePanel> panels) {
        Set<String> captured = new HashSet<>();
        for (MembranePanel p : panels) {
            // Every corner name counts, so a panel's corner array must be non-null.
            for (String c : p.corner()) captured.add(c);
            if (p.foldRef()    != null) for (String c : p.foldRef())    captured.add(c);
            if (p.dorsalAnchor() != null) captured.add(p.dorsalAnchor());
        }
        // Both copies are unmodifiable, so later edits to the caller's list never reach readers.
        // List.copyOf rejects null panels.
        REGISTRY.put(species, new Species(List.copyOf(panels), Set.copyOf(captured)));
    }

    /** Returns the membrane panel group for {@code species}, or {@code null} when absent. */
    public static Species get(String species) {
        return REGISTRY.get(species);
    }

    /** Removes all entries. */
    public static void clear() {
        // The loader calls this before re-adding species, so a get during a reload can return null
        // for a species that is about to be put.
        REGISTRY.clear();
    }
}
