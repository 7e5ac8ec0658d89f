package net.lannefen.bookofdragons.client.gui.book;

import java.util.Collections;
import java.util.List;

import net.lannefen.bookofdragons.network.message.SyncTamedDragonsMessage;

/**
 * Client-side registry holding the list of tamed dragons received from the server.
 */
public class ClientDragonRegistry {

    // Replaced wholesale by every update.
    private static List<SyncTamedDragonsMessage.TamedDragonRecord> dragons = Collections.emptyList();
    /**
     * The counter starts at 0. Callers should only compare it for equality, since it can wrap
     * after overflow.
     */
    private static int version;

    public static void update(List<SyncTamedDragonsMessage.TamedDragonRecord> incoming) {
        // The list is an immutable snapshot, so later changes to the incoming list do not show
        // here. List.copyOf throws on null elements.
        dragons = List.copyOf(incoming);
        // The counter is bumped on every update, even when the new list equals the old one.
        version++;
    }

    /**
     * Bumped whenever the list is replaced, so callers can tell when cached data is stale.
     */
    public static int version() {
        return version;
    }

    public static List<SyncTamedDragonsMessage.TamedDragonRecord> getDragons() {
        return dragons;
    }
}
