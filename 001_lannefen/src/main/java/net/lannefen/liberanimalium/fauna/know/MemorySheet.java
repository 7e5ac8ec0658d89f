/*
 * Holds memory settings as static values that start at SocialBookTuning's constants and are
 * replaced on each resource reload. Loader's prepare reads fauna/memory.json from each namespace
 * SpeciesAssets lists and merges them key by key. apply then resets every setting to its default
 * and reads the merged object, clamping each value into range. The getters expose the current
 * values, and line gives the one-line summary that apply logs.
 */
package net.lannefen.liberanimalium.fauna.know;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class MemorySheet {

    private static final Logger LOGGER = Logs.get("MemorySheet");

    public static final String PATH = "fauna/memory.json";

    private MemorySheet() {
    }

    /**
     * Volatile, so values written by apply are seen by threads that later call the getters.
     */
    private static volatile int recentRows = SocialBookTuning.RECENT_ROWS;
    private static volatile int keptRows = SocialBookTuning.KEPT_ROWS;
    private static volatile float keptLine = SocialBookTuning.KEPT_LINE;
    private static volatile int awayDays = SocialBookTuning.AWAY_DAYS;
    private static volatile float awayHalving = SocialBookTuning.AWAY_HALVING;
    private static volatile float forgetFloor = SocialBookTuning.FORGET_FLOOR;

    public static int recentRows() {
        return recentRows;
    }

    public static int keptRows() {
        return keptRows;
    }

    public static float keptLine() {
        return keptLine;
    }

    /**
     * Stored in days and converted on read using SocialBookTuning.DAY_TICKS.
     */
    public static long awayTicks() {
        return awayDays * SocialBookTuning.DAY_TICKS;
    }

    public static float awayHalving() {
        return awayHalving;
    }

    public static float forgetFloor() {
        return forgetFloor;
    }

    public static String line() {
        return "recent " + recentRows + " | kept " + keptRows + " | line " + keptLine
                + " | away " + awayDays + "d | halving " + awayHalving
                + " | floor " + forgetFloor;
    }

    private static void defaults() {
        recentRows = SocialBookTuning.RECENT_ROWS;
        keptRows = SocialBookTuning.KEPT_ROWS;
        keptLine = SocialBookTuning.KEPT_LINE;
        awayDays = SocialBookTuning.AWAY_DAYS;
        awayHalving = SocialBookTuning.AWAY_HALVING;
        forgetFloor = SocialBookTuning.FORGET_FLOOR;
    }

    /**
     * Only keys that are present change anything. Row counts are kept at least 1 or 0, away_days
     * at least 1, and the three fractions within 0..1. A value that can't be read as a number
     * throws, and apply catches it.
     */
    private static void read(JsonObject sheet) {
        if (sheet.has("recent_rows")) recentRows = Math.max(1, sheet.get("recent_rows").getAsInt());
        if (sheet.has("kept_rows")) keptRows = Math.max(0, sheet.get("kept_rows").getAsInt());
        if (sheet.has("kept_line")) keptLine = clamp(sheet.get("kept_line").getAsFloat(), 0f, 1f);
        if (sheet.has("away_days")) awayDays = Math.max(1, sheet.get("away_days").getAsInt());
        if (sheet.has("away_halving")) awayHalving = clamp(sheet.get("away_halving").getAsFloat(), 0f, 1f);
        if (sheet.has("forget_floor")) forgetFloor = clamp(sheet.get("forget_floor").getAsFloat(), 0f, 1f);
    }

    private static float clamp(float value, float low, float high) {
        return value < low ? low : value > high ? high : value;
    }

    public static class Loader extends SimplePreparableReloadListener<JsonObject> {

        // Later namespaces override keys set by earlier ones.
        @Override
        protected JsonObject prepare(ResourceManager manager, ProfilerFiller profiler) {
            JsonObject merged = new JsonObject();
            for (String namespace : SpeciesAssets.namespaces()) {
                ResourceLocation location =
                        ResourceLocation.fromNamespaceAndPath(namespace, PATH);
                Resource resource =
                        manager.getResource(location).orElse(null);
                // A namespace without the file is skipped without logging.
                if (resource == null) continue;
                // A file that fails to open or parse, or isn't a JSON object, adds none of its
                // keys, while keys from other namespaces still merge.
                try (Reader reader = resource.openAsReader()) {
                    JsonObject sheet = JsonParser.parseReader(reader).getAsJsonObject();
                    for (String key : sheet.keySet()) {
                        merged.add(key, sheet.get(key));
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("[Memory] could not read {}; its keys keep their defaults", location, e);
                }
            }
            return merged;
        }

        @Override
        protected void apply(JsonObject merged, ResourceManager manager, ProfilerFiller profiler) {
            // Resetting first means a key dropped from every file returns to its default instead
            // of keeping the last loaded value.
            MemorySheet.defaults();
            try {
                MemorySheet.read(merged);
            } catch (RuntimeException e) {
                LOGGER.error("[Memory] could not apply merged sheet; using defaults", e);
                // read may have set some fields before throwing, so defaults runs again to discard
                // them; one bad value therefore voids the whole merged sheet.
                MemorySheet.defaults();
            }
            LOGGER.info("[Memory] {}", MemorySheet.line());
        }
    }
}
