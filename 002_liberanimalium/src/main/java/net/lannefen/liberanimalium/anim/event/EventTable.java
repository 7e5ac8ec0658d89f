package net.lannefen.liberanimalium.anim.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The parsed event rows for one species, keyed by signal key. A null or empty
 * object yields the empty table.
 *
 * @param rows signal key → the event it plays
 */
public record EventTable(Map<String, EventRow> rows) {

    /** The empty table — no event rows, no event ever fires. */
    public static final EventTable EMPTY = new EventTable(Map.of());

    /** Parse an events object; entries whose value isn't an object are skipped. */
    public static EventTable parse(JsonObject json) {
        // Null or empty input returns the shared EMPTY table.
        if (json == null || json.size() == 0) return EMPTY;
        Map<String, EventRow> rows = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            rows.put(entry.getKey(), EventRow.parse(entry.getValue().getAsJsonObject()));
        }
        // Map.copyOf does not keep the LinkedHashMap's order, so keys() and bonesNamed() iterate
        // in no particular order.
        return new EventTable(Map.copyOf(rows));
    }

    /** The row for {@code key}, or null if none. */
    public EventRow row(String key) {
        return rows.get(key);
    }

    /** Every signal key this species has an event for. */
    public Set<String> keys() {
        return rows.keySet();
    }

    /** The bone names any row aims at — {@code bone} and {@code bones} together. */
    public Set<String> bonesNamed() {
        // Bones named by several rows appear only once.
        Set<String> out = new LinkedHashSet<>();
        for (EventRow row : rows.values()) out.addAll(row.bones());
        return out;
    }
}
