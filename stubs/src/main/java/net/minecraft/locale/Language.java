// Stand-in for Minecraft's net.minecraft.locale.Language: only what this project calls.
package net.minecraft.locale;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import org.slf4j.Logger;

/**
 * Translations. The default instance reads every assets/&lt;ns&gt;/lang/en_us.json on the
 * classpath (on first use), over a few built-in game strings.
 */
public abstract class Language {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String DEFAULT = "en_us";

    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) { instance = language; }

    public static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }

            @Override
            public boolean has(String key) { return copy.containsKey(key); }
        };
    }

    /** en_us tables of every namespace the manager has (later packs override earlier ones). */
    public static Map<String, String> loadTable(ResourceManager manager, String code) {
        Map<String, String> table = new HashMap<>();
        for (String ns : manager.getNamespaces()) {
            ResourceLocation file = ResourceLocation.tryBuild(ns, "lang/" + code + ".json");
            if (file == null) continue;
            for (Resource r : manager.getResourceStack(file)) {
                try (Reader reader = r.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        // Non-primitive values are skipped and strings are kept as written, while
                        // Minecraft's loader fails the file on a non-primitive value and rewrites
                        // %d and %f style placeholders to %s.
                        if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Failed to load language file {} from {}", file, r.sourcePackId(), e);
                }
            }
        }
        return table;
    }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        table.put("gui.done", "Done");
        table.put("gui.cancel", "Cancel");
        table.put("gui.yes", "Yes");
        table.put("gui.no", "No");
        table.put("gui.back", "Back");
        try {
            table.putAll(loadTable(MultiPackResourceManager.fromClasspath(PackType.CLIENT_RESOURCES), DEFAULT));
        } catch (RuntimeException e) {
            LOGGER.warn("Could not read language files from the classpath", e);
        }
        Language loaded = fromMap(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                if (loaded.has(key)) return loaded.getOrDefault(key, fallback);
                // The game's own item, block and entity names (its lang is not shipped): item.minecraft.iron_ingot reads "Iron Ingot".
                java.util.regex.Matcher vanilla = VANILLA_NAME.matcher(key);
                if (!vanilla.matches()) return fallback;
                StringBuilder name = new StringBuilder();
                for (String word : vanilla.group(1).split("_")) {
                    if (!word.isEmpty()) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                return name.toString();
            }

            @Override
            public boolean has(String key) { return loaded.has(key) || VANILLA_NAME.matcher(key).matches(); }
        };
    }

    private static final java.util.regex.Pattern VANILLA_NAME = java.util.regex.Pattern.compile("(?:item|block|entity)\\.minecraft\\.([a-z0-9_]+)");

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    /**
     * Every Language here answers false and keeps text in logical order, whereas in Minecraft both
     * methods are abstract and the client language takes them from the selected language,
     * reordering right-to-left text.
     */
    public boolean isDefaultRightToLeft() { return false; }

    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.forward(text.getString(), text.getStyle()); }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) { return texts.stream().map(this::getVisualOrder).toList(); }
}
