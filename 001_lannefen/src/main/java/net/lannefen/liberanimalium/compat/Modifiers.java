package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.ModifiersImpl;
import net.minecraft.world.entity.LivingEntity;

/**
 * Entry point for attribute-modifier changes; delegates to the version-specific implementation.
 */
public final class Modifiers {
    private Modifiers() {}

    /**
     * share multiplies flying speed under the given name. With on false, that named modifier is
     * only removed.
     */
    public static void scaleFlyingSpeed(LivingEntity body, String name, double share, boolean on) {
        ModifiersImpl.scaleFlyingSpeed(body, name, share, on);
    }
}
