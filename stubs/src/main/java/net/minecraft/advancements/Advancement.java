// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an advancement definition; its criteria by name, each
// with its trigger id and conditions as written in the data pack.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

public class Advancement {
    private final Map<String, JsonObject> criteria;

    public Advancement() {
        this(List.of());
    }

    public Advancement(List<String> criteria) {
        this.criteria = new LinkedHashMap<>();
        for (String c : criteria) this.criteria.put(c, new JsonObject());
    }

    /** Stand-in constructor: criterion name -> {"trigger": id, "conditions": {...}}. */
    public Advancement(Map<String, JsonObject> criteria) {
        this.criteria = new LinkedHashMap<>(criteria);
    }

    /** Stand-in helper: the criterion names; the advancement is done when all are awarded. */
    public List<String> criteriaNames() {
        return List.copyOf(criteria.keySet());
    }

    /** Stand-in helper: the criteria as the data pack wrote them. */
    public Map<String, JsonObject> criteriaJson() {
        return criteria;
    }
}
