package net.lannefen.liberanimalium.anim.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.binding.AnimationPredicate;

/**
 * One head: a state machine over a layer, gated by {@code active_when}.
 *
 * <p>While inactive the head has no current state; on reactivation it starts
 * again at {@code initial}.
 */
public record ControllerSpec(
        String layer,
        String initial,
        AnimationPredicate activeWhen,
        List<Transition> any,
        Map<String, StateSpec> states
) {
    /**
     * A controller-level transition: the precedence ladder. An earlier-listed
     * transition has higher precedence, and fires from every state without
     * naming them.
     *
     * <p>{@code when} is level by default: the transition may fire on every tick
     * it holds. {@code edge: true} fires only on a rising edge.
     */
    public record Transition(String to, AnimationPredicate when, boolean edge) {
    }

    public static ControllerSpec parse(String layer, JsonObject json, Predicate<String> isScalarKey) {
        // Without active_when, the head is always active.
        AnimationPredicate activeWhen = json.has("active_when")
                ? AnimationPredicate.parse(json.getAsJsonObject("active_when"), isScalarKey)
                : AnimationPredicate.ALWAYS;

        Map<String, StateSpec> states = new LinkedHashMap<>();
        if (json.has("states") && json.get("states").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("states").entrySet()) {
                // State values that are not objects are dropped and cannot be entered.
                if (!entry.getValue().isJsonObject()) continue;
                states.put(entry.getKey(), StateSpec.parse(
                        entry.getKey(), entry.getValue().getAsJsonObject(), isScalarKey));
            }
        }

        List<Transition> any = new ArrayList<>();
        if (json.has("any") && json.get("any").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("any")) {
                if (!el.isJsonObject()) continue;
                JsonObject rung = el.getAsJsonObject();
                // Rungs without "to" are dropped, so rung indices and the machine's held flags
                // count only the kept rungs.
                if (!rung.has("to")) continue;
                AnimationPredicate when = rung.has("when")
                        ? AnimationPredicate.parse(rung.getAsJsonObject("when"), isScalarKey)
                        : AnimationPredicate.ALWAYS;
                // The edge flag defaults to false, which makes the rung level-triggered.
                boolean edge = rung.has("edge") && rung.get("edge").getAsBoolean();
                any.add(new Transition(rung.get("to").getAsString(), when, edge));
            }
        }

        // Without an explicit initial, the first declared state.
        String initial = json.has("initial") ? json.get("initial").getAsString()
                : states.isEmpty() ? null : states.keySet().iterator().next();

        // The list copy keeps declaration order, which is the rung precedence. initial is null
        // when nothing is declared.
        return new ControllerSpec(layer, initial, activeWhen, List.copyOf(any), Map.copyOf(states));
    }

    public StateSpec state(String name) {
        // Returns null for an unknown name; the machine treats that as a state with no dwell and
        // no clip.
        return states.get(name);
    }
}
