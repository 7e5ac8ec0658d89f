package net.lannefen.liberanimalium.util;

import net.minecraft.nbt.CompoundTag;

/** Save-key fallback for reading data stored under an older key. */
public final class SaveKeys {
    private SaveKeys() {
    }

    /**
     * The key to read from: {@code base} when only it is present in the tag,
     * otherwise {@code namespaced}.
     */
    public static String of(CompoundTag tag, String namespaced, String base) {
        // The namespaced key wins whenever present, including when both keys exist. When neither
        // exists, namespaced is returned.
        return !tag.contains(namespaced) && tag.contains(base) ? base : namespaced;
    }
}
