package net.lannefen.liberanimalium.debug.client;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The overlay layers: client-side toggles the renderers consult. Keep IDs stable, since
 * they are looked up by name in {@link #byId}.
 */
public enum FaunaLayers {

    ROUTE("route"),
    RANGES("ranges"),
    RING("ring"),
    SIGHT("sight"),
    HEARING("hearing"),
    KNOWLEDGE("knowledge"),
    STIMULI("stimuli"),
    TERRITORY("territory"),
    NODES("nodes"),
    COMPANY("company"),
    MELEE("melee"),
    RIG("rig"),
    PARTS("parts"),
    BED("bed"),
    LABELS("labels");

    private final String id;

    FaunaLayers(String id) {
        this.id = id;
    }

    public String id() { return id; }

    /**
     * Every layer starts on.
     */
    private static final Set<FaunaLayers> ON = EnumSet.allOf(FaunaLayers.class);

    public static boolean on(FaunaLayers layer) { return ON.contains(layer); }

    /** The renderers' gate: drawing = overlay enabled AND the layer on. */
    public static boolean drawing(FaunaLayers layer) {
        return FaunaDebugClient.enabled() && ON.contains(layer);
    }

    /** @return the layer's new state. */
    public static boolean toggle(FaunaLayers layer) {
        // remove reports whether the layer was on, so one lookup decides the new state.
        if (ON.remove(layer)) return false;
        ON.add(layer);
        return true;
    }

    public static void setAll(boolean on) {
        ON.clear();
        if (on) ON.addAll(EnumSet.allOf(FaunaLayers.class));
        // Ends any solo cycle, so the next cycleSolo starts at the first layer.
        soloed = null;
    }

    // -- cycle-to-solo: one layer at a time --
    // First call: the first layer only. Each further call: the next. After the last:
    // back to all-on.

    private static FaunaLayers soloed;

    /**
     * Advance the solo cycle; labels stay on with every soloed layer. Returns a status line.
     */
    public static String cycleSolo() {
        var values = values();
        int next = soloed == null ? 0 : soloed.ordinal() + 1;
        // length - 1 keeps LABELS, the last constant, out of the cycle. With 15 layers, next runs
        // 0..13 and 14 restores all. A layer declared after LABELS would leave the cycle and put
        // LABELS in it.
        if (next >= values.length - 1) { // past the last real layer → restore
            soloed = null;
            setAll(true);
            return "all layers";
        }
        soloed = values[next];
        ON.clear();
        ON.add(soloed);
        // Labels stay on so the soloed layer still has its labels.
        ON.add(LABELS);
        return soloed.id() + " only";
    }

    @Nullable
    public static FaunaLayers byId(String id) {
        for (FaunaLayers layer : values()) {
            // Matches case-insensitively; an unknown id gives null.
            if (layer.id().equalsIgnoreCase(id)) return layer;
        }
        return null;
    }

    /** One line of two-letter layer codes: lit layers green, unlit dark gray. */
    public static String summary() {
        StringBuilder out = new StringBuilder();
        for (FaunaLayers layer : values()) {
            // Codes are the first two letters of each id, so every id needs at least two
            // characters. RING and RIG both show RI; only their position tells them apart.
            out.append(on(layer) ? "§a" : "§8")
               .append(layer.id().toUpperCase(Locale.ROOT), 0, 2)
               .append(' ');
        }
        return out.toString();
    }
}
