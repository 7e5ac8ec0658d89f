package net.lannefen.liberanimalium.sound;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A species' voices by lowercase name, parsed from its voice table JSON.
 */
public record FaunaSoundTable(Map<String, SoundConfig> voices) {

    /** No table loaded, or one without a {@code sounds} object: no voices at all. */
    public static final FaunaSoundTable EMPTY = new FaunaSoundTable(Map.of());

    /** A table from a root object. Voices without a {@code sound} are skipped; a JSON null
     * voice is silent. */
    public static FaunaSoundTable parse(JsonObject root) {
        // A missing or non-object sounds entry gives EMPTY.
        if (root == null || !root.has("sounds") || !root.get("sounds").isJsonObject()) return EMPTY;
        Map<String, SoundConfig> voices = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("sounds").entrySet()) {
            JsonElement raw = entry.getValue();
            if (raw.isJsonNull()) {
                // a null voice is authored silence
                voices.put(entry.getKey().toLowerCase(Locale.ROOT), SoundConfig.SILENT);
                continue;
            }
            // Strings, numbers and arrays are dropped without a voice.
            if (!raw.isJsonObject()) continue;
            JsonObject body = raw.getAsJsonObject();
            if (!body.has("sound")) continue;
            voices.put(entry.getKey().toLowerCase(Locale.ROOT), SoundConfig.parse(body));
        }
        // The copy cannot be modified and does not keep the JSON order.
        return new FaunaSoundTable(Map.copyOf(voices));
    }

    /** The voice for a name, or {@code null} when the table has none; the caller then owns the
     * fallback. */
    public SoundConfig voice(String name) {
        if (name == null) return null;
        // The name is lowercased to match the stored keys.
        return voices.get(name.toLowerCase(Locale.ROOT));
    }

    public Set<String> names() {
        return voices.keySet();
    }
}
