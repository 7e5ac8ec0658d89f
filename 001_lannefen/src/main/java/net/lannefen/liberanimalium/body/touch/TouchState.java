package net.lannefen.liberanimalium.body.touch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * The touch gesture each player is making, tracked separately for the server and the
 * client side. Players with no entry are at {@link Gesture#NONE}.
 */
public final class TouchState {
    private TouchState() {}

    /**
     * The gesture a player is making.
     */
    public enum Gesture {
        /**
         * No gesture.
         */
        NONE,
        REACH,
        BRUSH,
        STROKE
    }

    /**
     * The two sides are kept in separate maps so neither reads or clears the other's gestures.
     */
    private static final Map<UUID, Gesture> SERVER = new HashMap<>();
    private static final Map<UUID, Gesture> CLIENT = new HashMap<>();

    private static Map<UUID, Gesture> side(boolean client) {
        return client ? CLIENT : SERVER;
    }

    public static Gesture of(Player player) {
        return side(player.level().isClientSide())
                .getOrDefault(player.getUUID(), Gesture.NONE);
    }

    public static Gesture of(UUID player, boolean client) {
        return side(client).getOrDefault(player, Gesture.NONE);
    }

    /**
     * NONE removes the entry instead of storing it, so the maps hold only players mid-gesture and
     * lookups fall back to NONE.
     */
    public static void set(UUID player, boolean client, Gesture gesture) {
        if (gesture == Gesture.NONE) {
            side(client).remove(player);
        } else {
            side(client).put(player, gesture);
        }
    }

    /**
     * Empties one side only. The other side's gestures stay.
     */
    public static void clear(boolean client) {
        side(client).clear();
    }
}
