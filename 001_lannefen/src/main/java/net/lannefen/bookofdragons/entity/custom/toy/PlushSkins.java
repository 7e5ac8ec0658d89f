package net.lannefen.bookofdragons.entity.custom.toy;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.DyeColor;

import org.slf4j.Logger;

/**
 * The dye colours each plush can be sewn in, read from {@code data/<namespace>/plush/<kind>.json}.
 */
public final class PlushSkins extends SimpleJsonResourceReloadListener {
    /** The texture used when no dye matches, and a texture for every dye a table names. */
    public record Skins(@Nullable ResourceLocation fallback, Map<DyeColor, ResourceLocation> byDye) {}

    private static final Logger LOGGER = Logs.get();

    /**
     * Replaced as a whole on each install, never changed in place, so a reader sees either the old
     * tables or the new ones. Keyed by plush id.
     */
    private static volatile Map<String, Skins> tables = Map.of();

    /** The loaded files as JSON text, keyed by plush id. */
    private static volatile Map<String, String> raw = Map.of();

    public PlushSkins() {
        // Files under data/<namespace>/plush/ are read. The id is the path under that folder with
        // the namespace dropped.
        super(new Gson(), "plush");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<String, String> read = new LinkedHashMap<>();
        for (var entry : files.entrySet()) {
            // The JSON is turned back into text so that reloads and direct calls to install take
            // the same input.
            read.put(entry.getKey().getPath(), entry.getValue().toString());
        }
        install(read);
    }

    /** The loaded files as JSON text, keyed by plush id. */
    public static Map<String, String> raw() {
        return raw;
    }

    /**
     * Replaces the skin tables with the given files.
     * {@code data/bookofdragons/plush/<kind>.json}:
     * <pre>{@code {"default": "…", "skins": {"red": "…", "light_gray": "…"}}}</pre>
     * A plush with no table takes any colour it is given.
     */
    public static void install(Map<String, String> files) {
        Map<String, Skins> read = new HashMap<>();
        for (var entry : files.entrySet()) {
            try {
                // A file that is not valid JSON, or not a JSON object, is logged and left out. The
                // other files still install.
                read.put(entry.getKey(), parse(entry.getKey(), JsonParser.parseString(entry.getValue()).getAsJsonObject()));
            } catch (RuntimeException malformed) {
                LOGGER.warn("plush/{}.json is not a skins table: {}", entry.getKey(), malformed.toString());
            }
        }
        // Files that failed to parse have no table, so that plush takes any colour.
        tables = Map.copyOf(read);
        // This keeps every file given, including ones left out of the tables.
        raw = Map.copyOf(files);
    }

    private static Skins parse(String toy, JsonObject json) {
        // A "default" that is not a valid id leaves the fallback null. A "default" that is not a
        // string throws, and the whole file is dropped.
        ResourceLocation fallback = json.has("default") ? ResourceLocation.tryParse(json.get("default").getAsString()) : null;
        Map<DyeColor, ResourceLocation> byDye = new EnumMap<>(DyeColor.class);
        if (json.has("skins")) {
            // A "skins" value that is not an object throws, and the whole file is dropped.
            for (var skin : json.getAsJsonObject("skins").entrySet()) {
                // byName with no default: an unknown colour stays null and is skipped below.
                DyeColor dye = DyeColor.byName(skin.getKey(), null);
                ResourceLocation texture = ResourceLocation.tryParse(skin.getValue().getAsString());
                // A bad entry is skipped on its own. The rest of the table is kept.
                if (dye == null || texture == null) {
                    LOGGER.warn("plush/{}.json: '{}' is not a dye with a texture", toy, skin.getKey());
                    continue;
                }
                byDye.put(dye, texture);
            }
        }
        return new Skins(fallback, byDye);
    }

    /**
     * Null when the plush has no table.
     */
    public static @Nullable Skins of(PlushKind kind) {
        return tables.get(kind.id());
    }

    /** Whether {@code dye} is a colour this plush has a texture for — always, when it has no table. */
    public static boolean takes(PlushKind kind, DyeColor dye) {
        Skins skins = of(kind);
        // A table with no usable "skins" entries takes no dye at all, unlike a plush with no
        // table.
        return skins == null || skins.byDye().containsKey(dye);
    }
}
