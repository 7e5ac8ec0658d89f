package net.lannefen.liberanimalium.compat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Ids que conservan su {@code EntityTag} en los stacks legacy.
 */
public final class LegacyStacks {

    /**
     * A concurrent set lets registration and lookup run on different threads. Entries are stored
     * as ResourceLocation.toString(), so lookups must use the same "namespace:path" text.
     */
    private static final Set<String> KEEP_ENTITY_TAG = ConcurrentHashMap.newKeySet();

    private LegacyStacks() {}

    /** Declara que el id dado conserva su {@code EntityTag}. */
    public static void keepEntityTag(ResourceLocation item) {
        KEEP_ENTITY_TAG.add(item.toString());
    }

    /** ¿El id dado conserva su {@code EntityTag}? */
    public static boolean keepsEntityTag(String item) {
        return KEEP_ENTITY_TAG.contains(item);
    }
}
