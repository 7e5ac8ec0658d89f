package net.lannefen.liberanimalium.render.layer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

/**
 * Имена костей модели, попавшие под правило — с кэшем.
 *
 * <p>{@link #CACHE} — слабый по скелету; внутри — результат на каждый ключ правила.
 */
public final class BoneNames {

    private BoneNames() {
    }

    /**
     * Weak keys let an unreferenced skeleton drop its entries. The inner map is concurrent because
     * its computeIfAbsent runs outside the outer map's lock.
     */
    private static final Map<Skeleton, Map<String, Set<String>>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Кости {@code model}, чьё имя проходит {@code rule}. Считается один раз на {@code key}.
     *
     * <p>{@code key} — это правило, выраженное строкой.
     */
    public static Set<String> matching(Skeleton model, String key, Predicate<String> rule) {
        // A null skeleton gives an empty set and caches nothing.
        if (model == null) {
            return Set.of();
        }
        // The key alone selects the cached set, so one key must always stand for one rule. A
        // second rule under the same key gets the first rule's result.
        return CACHE.computeIfAbsent(model, m -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> {
                    Set<String> found = new LinkedHashSet<>();
                    for (String name : model.getBonesByName().keySet()) {
                        if (rule.test(name)) {
                            found.add(name);
                        }
                    }
                    // The cached set is an immutable copy, so callers cannot change what others
                    // receive.
                    return Set.copyOf(found);
                });
    }

    /** Сбросить кэш. */
    public static void clear() {
        CACHE.clear();
    }

    /** Сколько скелетов сейчас в кэше. */
    public static int cachedModels() {
        return CACHE.size();
    }
}
