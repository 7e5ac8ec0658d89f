package net.lannefen.liberanimalium.anim.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The v2 sidecar: {@code layers[]} (the blend layers) plus
 * {@code controllers} (one state machine per layer that has one).
 *
 * <p>This is the parsed, immutable form. It carries no runtime state — a
 * {@link ControllerSpec} is driven by a {@link ControllerMachine}.
 */
public record BindingsV2(List<LayerSpec> layers, Map<String, ControllerSpec> controllers) {

    public static final BindingsV2 EMPTY = new BindingsV2(List.of(), Map.of());

    /**
     * Parse the {@code layers} array and {@code controllers} object of a sidecar.
     * A sidecar with neither parses to empty rather than erroring; a
     * {@code null} root is {@link #EMPTY}.
     */
    public static BindingsV2 parse(JsonObject root, Predicate<String> isScalarKey) {
        // A null root yields the shared EMPTY instance instead of a fresh empty record.
        if (root == null) return EMPTY;

        // A missing or non-array "layers" gives an empty list rather than an error.
        List<LayerSpec> layers = root.has("layers") && root.get("layers").isJsonArray()
                ? LayerSpec.parseAll(root.getAsJsonArray("layers"))
                : List.of();

        Map<String, ControllerSpec> controllers = new LinkedHashMap<>();
        if (root.has("controllers") && root.get("controllers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("controllers").entrySet()) {
                // Controller values that are not objects are dropped silently, so that layer has
                // no controller.
                if (!entry.getValue().isJsonObject()) continue;
                controllers.put(entry.getKey(), ControllerSpec.parse(
                        entry.getKey(), entry.getValue().getAsJsonObject(), isScalarKey));
            }
        }
        // The copy is unmodifiable, which keeps the parsed form immutable.
        return new BindingsV2(layers, Map.copyOf(controllers));
    }

    /** A layer's controller, or {@code null} if that layer has none. */
    public ControllerSpec controller(String layer) {
        // Returns null both for an unknown layer and for a layer declared without a controller.
        return controllers.get(layer);
    }

    public LayerSpec layer(String name) {
        // Linear scan; if two layers share a name, the first declared one wins.
        for (LayerSpec layer : layers) if (layer.name().equals(name)) return layer;
        return null;
    }

    /** True when there are neither layers nor controllers. */
    public boolean isEmpty() {
        return layers.isEmpty() && controllers.isEmpty();
    }
}
