package net.lannefen.liberanimalium.render.layer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import mod.azure.azurelib.common.model.AzBakedModel;

/**
 * The per-model bone-name cache shared by the render layers that must name
 * bones: each baked model keeps the sets of bone names matched by a rule,
 * memoized under a caller-chosen key.
 */
public final class BoneNames {

    private BoneNames() {}

    /**
     * Weak keys let a baked model's entry go once the model is unreachable. The synchronized
     * wrapper guards the outer lookup; each per-model map is concurrent.
     */
    private static final Map<AzBakedModel, Map<String, Set<String>>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The baked model's bones accepted by {@code rule}, memoized under {@code key}. */
    public static Set<String> matching(AzBakedModel model, String key, Predicate<String> rule) {
        // A null model gets an empty set, and nothing is cached for it.
        if (model == null) {
            return Set.of();
        }
        // The rule runs only on the first call for a model and key. A later call with the same key
        // but a different rule gets the first rule's set, so the key must name the rule.
        return CACHE.computeIfAbsent(model, m -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> {
                    final var found = new LinkedHashSet<String>();
                    for (String name : model.getBonesByName().keySet()) {
                        if (rule.test(name)) {
                            found.add(name);
                        }
                    }
                    // Immutable, so callers cannot alter the cached set.
                    return Set.copyOf(found);
                });
    }

    /** Drop every cached set. */
    public static void clear() {
        CACHE.clear();
    }

    /** Distinct baked models with a cached entry. */
    public static int cachedModels() {
        return CACHE.size();
    }
}
