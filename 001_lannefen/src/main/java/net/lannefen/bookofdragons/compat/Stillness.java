package net.lannefen.bookofdragons.compat;

import net.lannefen.bookofdragons.compat.v21.StillnessImpl;
import net.minecraft.world.effect.MobEffect;

/** Stillness attribute modifiers; delegates to the version-specific implementation. */
public final class Stillness {

    private Stillness() {
    }

    /**
     * Adds modifiers to {@code effect} that take away all movement, flying and jump speed.
     * The modifiers use the id {@code bookofdragons:<key>}.
     */
    public static void addTo(MobEffect effect, String key) {
        // The key must be a valid resource path, since it becomes the id bookofdragons:<key>.
        StillnessImpl.addTo(effect, key);
    }
}
