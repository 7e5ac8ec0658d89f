// Stand-in for Minecraft's net.minecraft.tags.TagLoader: reads tag files and binds them into a registry.
package net.minecraft.tags;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

/**
 * Tag files live at data/&lt;ns&gt;/tags/&lt;registry path&gt;/&lt;tag&gt;.json with
 * {"replace": bool, "values": ["ns:id", "#ns:other_tag", {"id": "...", "required": false}]}.
 * Files of lower packs are merged unless a higher one says replace.
 */
public final class TagLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TagLoader() {}

    /** Loads the tags of every built-in registry. */
    public static void loadAll(ResourceManager manager) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) loadTags(manager, registry);
    }

    public static <T> void loadTags(ResourceManager manager, Registry<T> registry) {
        FileToIdConverter files = FileToIdConverter.json(Registries.tagsDirPath(registry.key()));
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, List<Resource>> e : files.listMatchingResourceStacks(manager).entrySet()) {
            ResourceLocation tagId = files.fileToId(e.getKey());
            List<String> entries = new ArrayList<>();
            for (Resource r : e.getValue()) {
                try (Reader reader = r.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    if (!json.has("values")) continue;
                    for (JsonElement v : json.getAsJsonArray("values")) {
                        // An object entry's required flag is not read, so every entry behaves as
                        // optional in this stub.
                        entries.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                    }
                } catch (Exception ex) {
                    LOGGER.error("Couldn't read tag {} of {} from {}", tagId, registry.key().location(), r.sourcePackId(), ex);
                }
            }
            raw.put(tagId, entries);
        }
        for (ResourceLocation tagId : raw.keySet()) {
            Set<T> values = new LinkedHashSet<>();
            resolve(registry, raw, tagId, values, new HashSet<>());
            registry.bindTag(TagKey.create(registry.key(), tagId), values);
        }
    }

    private static <T> void resolve(Registry<T> registry, Map<ResourceLocation, List<String>> raw, ResourceLocation tagId, Set<T> out, Set<ResourceLocation> visiting) {
        if (!visiting.add(tagId)) return;
        for (String entry : raw.getOrDefault(tagId, List.of())) {
            if (entry.startsWith("#")) {
                ResourceLocation ref = ResourceLocation.tryParse(entry.substring(1));
                if (ref != null) resolve(registry, raw, ref, out, visiting);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(entry);
                T value = id == null ? null : registry.getOptional(id).orElse(null);
                // An id missing from the registry is dropped here, unlike Minecraft, which logs
                // the tag as missing required references and does not load it.
                if (value != null) out.add(value);
            }
        }
    }
}
