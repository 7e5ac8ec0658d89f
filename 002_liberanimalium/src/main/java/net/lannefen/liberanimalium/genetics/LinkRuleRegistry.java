package net.lannefen.liberanimalium.genetics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Map of linking rules for genotype loci slots.
 * Linking rules define how adjacent loci pairs (colors, structures) are paired.
 */
public final class LinkRuleRegistry {

    private static final Map<ResourceLocation, LinkRule> REGISTRY = new HashMap<>();

    private LinkRuleRegistry() {
    }

    /**
     * Registers a linking rule with an identifier.
     */
    public static void register(ResourceLocation id, LinkRule rule) {
        // A second registration under the same id replaces the earlier rule.
        REGISTRY.put(id, rule);
    }

    /**
     * Retrieves a linking rule by identifier. Returns null if not found.
     */
    public static LinkRule get(ResourceLocation id) {
        return REGISTRY.get(id);
    }

    /**
     * Clears all registered rules.
     */
    public static void clear() {
        // The registry is a single static map, so this empties it for every caller.
        REGISTRY.clear();
    }

    /**
     * Returns the number of registered linking rules.
     */
    public static int size() {
        return REGISTRY.size();
    }
}
