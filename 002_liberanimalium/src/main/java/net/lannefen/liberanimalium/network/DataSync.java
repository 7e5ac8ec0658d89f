package net.lannefen.liberanimalium.network;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Server to client synchronisation of registered data sets, each sent as one {@link SyncDataPacket}.
 * Callers add their own sets through {@link #register}.
 */
public final class DataSync {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Sets larger than this many bytes get a warning in the log. */
    static final int NEAR_LIMIT = 900 * 1024;

    /**
     * The readers of one set: the raw text for the sender, the installation for the receiver.
     */
    private record DataSet(Supplier<Map<String, String>> raw, Consumer<Map<String, String>> install) {
    }

    /** Insertion order: the sets are sent in the order they were registered. */
    private static final Map<String, DataSet> SETS = new LinkedHashMap<>();

    /**
     * Static holder only, never instantiated.
     */
    private DataSync() {
    }

    /**
     * Register a set of files to carry along to the clients.
     *
     * @param id id of the set; registering the same id twice throws
     * @param raw produces the current file contents at send time
     * @param install installs files received from the server, takes what {@code raw} produces
     */
    public static void register(String id, Supplier<Map<String, String>> raw, Consumer<Map<String, String>> install) {
        // putIfAbsent keeps the first registration, so a duplicate id throws without replacing it.
        if (SETS.putIfAbsent(id, new DataSet(raw, install)) != null) {
            throw new IllegalStateException("data set " + id + " is registered twice");
        }
    }

    /**
     * Send every data set to a player.
     */
    public static void send(ServerPlayer player) {
        int total = 0;
        int heaviest = 0;
        String heaviestId = "";
        for (Map.Entry<String, DataSet> set : SETS.entrySet()) {
            // The supplier is called once per send, so each player gets the contents current at
            // that moment.
            SyncDataPacket packet = new SyncDataPacket(set.getKey(), set.getValue().raw().get());
            int size = SyncDataPacket.size(packet);
            total += size;
            if (size > heaviest) {
                heaviest = size;
                heaviestId = set.getKey();
            }
            // An oversized set only triggers a warning and is sent anyway.
            if (size > NEAR_LIMIT) {
                LOGGER.warn("[DataSync] data set {} is {} bytes, near the game's packet limit", set.getKey(), size);
            }
            FaunaNetwork.sendToPlayer(packet, player);
        }
        LOGGER.debug("[DataSync] sent {} data sets to {}: {} bytes, the largest {} at {} bytes",
                SETS.size(), player.getScoreboardName(), total, heaviestId, heaviest);
    }

    /** Entry point executed on the client side. */
    static void install(String id, Map<String, String> files) {
        // Client and server must register the same ids; otherwise a received set is logged and
        // skipped.
        DataSet set = SETS.get(id);
        if (set == null) {
            LOGGER.warn("[DataSync] the server sent data set {}, which this client does not know", id);
            return;
        }
        set.install().accept(files);
    }
}
