package net.lannefen.bookofdragons.entity.data;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * How a dragon's name is stored and shown. A custom name is stored as written; an unnamed
 * dragon stores its species' translation key behind a marker, so it is shown translated.
 */
public final class DragonNames {
    /** Marks a stored name as a translation key. */
    private static final String KEY = "#";

    private DragonNames() {}

    /** The custom name of {@code entity}, or its species key when it has none. */
    public static String of(Entity entity) {
        // A custom name that itself starts with the marker is later shown as a translation key.
        return entity.hasCustomName() ? entity.getCustomName().getString() : of(entity.getType());
    }

    public static String of(EntityType<?> type) {
        // The result is "#" followed by the type's description id, for example
        // "#entity.<namespace>.<path>".
        return KEY + type.getDescriptionId();
    }

    /** A stored name as shown to the player; "?" when nothing is stored. */
    public static Component shown(@Nullable String stored) {
        if (stored == null || stored.isEmpty()) {
            return Component.literal("?");
        }
        // The marker is stripped before translating.
        return stored.startsWith(KEY) ? Component.translatable(stored.substring(KEY.length())) : Component.literal(stored);
    }
}
