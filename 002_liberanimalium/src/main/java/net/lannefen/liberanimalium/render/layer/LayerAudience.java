package net.lannefen.liberanimalium.render.layer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The per-frame interest set as the union of every operating render layer's
 * own declaration, so an interest bone is declared by the layer that uses it.
 */
public final class LayerAudience {

    /**
     * Per-layer sets are reused across builds and only grow in number, never shrink.
     */
    private final List<Set<String>> sets = new ArrayList<>();
    private final List<Integer> active = new ArrayList<>();
    private final Set<String> union = new HashSet<>();
    private boolean complete;

    /**
     * Fill each layer's set via {@code declarer} and return the union of them.
     * If any layer cannot be declared the whole union is withdrawn, null is
     * returned and {@link #complete()} is false.
     */
    public Set<String> build(int layers, Declarer declarer) {
        while (sets.size() < layers) {
            sets.add(new HashSet<>());
        }
        active.clear();
        union.clear();
        complete = true;
        for (int i = 0; i < layers; i++) {
            final Set<String> mine = sets.get(i);
            // Each Declarer always starts from an empty set.
            mine.clear();
            // One failed declaration withdraws the whole union and leaves no active slots.
            if (!declarer.declare(i, mine)) {
                active.clear();
                union.clear();
                complete = false;
                return null;
            }
            // Layers that declare nothing get no active slot. Slot numbers are therefore dense,
            // and activeLayer maps each slot back to its layer index.
            if (!mine.isEmpty()) {
                active.add(i);
                union.addAll(mine);
            }
        }
        // This is the internal set, cleared and refilled by the next build. Copy it to keep it.
        return union;
    }

    /** False when the last build could not declare every layer. */
    public boolean complete() {
        return complete;
    }

    /** Number of layers that declared a non-empty set last build. */
    public int activeCount() {
        return active.size();
    }

    /** The layer index owning active slot {@code n}. */
    public int activeLayer(int n) {
        return active.get(n);
    }

    /** True if active slot {@code n}'s set holds {@code bone}. */
    public boolean wants(int n, String bone) {
        // Takes an active slot number, not a layer index.
        return sets.get(active.get(n)).contains(bone);
    }

    /**
     * The set {@code layer} declared last build (empty while none has).
     */
    public Set<String> declared(int layer) {
        return layer < sets.size() ? sets.get(layer) : Set.of();
    }

    /** Declares one layer's audience into a cleared set. */
    public interface Declarer {
        boolean declare(int layer, Set<String> into);
    }
}
