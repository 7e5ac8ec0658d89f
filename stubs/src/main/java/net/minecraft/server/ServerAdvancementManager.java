// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the advancements of the data packs (data/<ns>/advancement/**.json).
package net.minecraft.server;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The game decodes each advancement file with Advancement's codec into parent, display, rewards
 * and requirements and builds a tree; this stub keeps only each criterion's raw JSON (a non-object
 * criterion becomes an empty object) and prints failures to stderr.
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** Reads every advancement file; a file that does not parse is skipped with a line on stderr. */
    public void load(ResourceManager resources) {
        advancements.clear();
        for (Map.Entry<ResourceLocation, Resource> e : resources.listResources("advancement", id -> id.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            String path = file.getPath().substring("advancement/".length(), file.getPath().length() - ".json".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
            try (Reader reader = e.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Map<String, JsonObject> criteria = new LinkedHashMap<>();
                if (json.has("criteria")) {
                    for (var c : json.getAsJsonObject("criteria").entrySet()) {
                        criteria.put(c.getKey(), c.getValue().isJsonObject() ? c.getValue().getAsJsonObject() : new JsonObject());
                    }
                }
                advancements.put(id, new AdvancementHolder(id, new Advancement(criteria)));
            } catch (Exception ex) {
                System.err.println("[host] advancement " + id + " skipped: " + ex);
            }
        }
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
