/*
 * Loads each species' wound settings from JSON files under fauna/wounds on every resource reload
 * and serves them through of by species id. apply parses each file, checks its numbers and
 * collects the good ones into a fresh map. A file that fails either step is logged and left out,
 * so of returns null for that species. The finished map then replaces the old one whole.
 */
package net.lannefen.bookofdragons.entity.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Per-species wounds, read from {@code fauna/wounds/<species>.json}: the part that is wounded,
 * its limit, how fast it mends, and how long the animal stays grounded.
 */
public final class PartWounds extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = Logs.get();

    public record Wound(String part, float limit, float mendPerTick, int groundedTicks, String line) {}

    /**
     * Volatile and swapped as a whole, so readers see either the old table or the new one, never a
     * half-built one.
     */
    private static volatile Map<String, Wound> wounds = Map.of();

    public PartWounds() {
        super(new Gson(), "fauna/wounds");
    }

    public static @Nullable Wound of(String species) {
        return wounds.get(species);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
        ResourceManager manager, ProfilerFiller profiler) {
        Map<String, Wound> loaded = new HashMap<>();
        for (var entry : files.entrySet()) {
            try {
                JsonObject json = GsonHelper.convertToJsonObject(entry.getValue(), "wound");
                Wound wound = new Wound(
                    GsonHelper.getAsString(json, "part"),
                    GsonHelper.getAsFloat(json, "limit"),
                    GsonHelper.getAsFloat(json, "mend_per_tick"),
                    GsonHelper.getAsInt(json, "grounded_ticks"),
                    GsonHelper.getAsString(json, "line"));
                // Zero is refused for limit and grounded_ticks but allowed for mend_per_tick, so a
                // wound may never mend.
                if (wound.limit() <= 0.0F || !(wound.groundedTicks() > 0) || wound.mendPerTick() < 0.0F) {
                    throw new IllegalArgumentException("limit and grounded_ticks must be over zero, mend_per_tick not under it");
                }
                loaded.put(entry.getKey().getPath(), wound);
            } catch (RuntimeException malformed) {
                LOGGER.error("fauna/wounds/{}.json is not read: {}", entry.getKey().getPath(), malformed.getMessage());
            }
        }
        // The map is copied only after the loop, so the table a reload leaves holds only the files
        // that passed.
        wounds = Map.copyOf(loaded);
    }
}
