package net.lannefen.liberanimalium.body.touch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * The touch gesture each player is currently making, kept separately for
 * the logical server and the client.
 */
public final class TouchState {
    private TouchState() {}

    /** Idle, reach, brush. */
    public enum Gesture {NONE, REACH, BRUSH}

    /**
     * Two maps, so a player's gesture on one side never reads as that player's gesture on the
     * other when both sides run in one process.
     */
    private static final Map<UUID, Gesture> SERVER = new HashMap<>();
    private static final Map<UUID, Gesture> CLIENT = new HashMap<>();

    private static Map<UUID, Gesture> side(boolean client) {
        return client ? CLIENT : SERVER;
    }

    /** The player's gesture on the side the player's level lives on. */
    public static Gesture of(Player player) {
        return side(player.level().isClientSide()).getOrDefault(player.getUUID(), Gesture.NONE);
    }

    public static Gesture of(UUID player, boolean client) {
        return side(client).getOrDefault(player, Gesture.NONE);
    }

    public static void set(UUID player, boolean client, Gesture gesture) {
        // NONE is stored as absence. The maps hold only active gestures, and an unknown player
        // reads as NONE.
        if (gesture == Gesture.NONE) side(client).remove(player);
        else side(client).put(player, gesture);
    }

    /**
     * Empties only the given side's map.
     */
    public static void clear(boolean client) {
        side(client).clear();
    }
}
