package net.lannefen.liberanimalium.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Sends each registered data set to a player as its own packet, and on the receiving side passes
 * it to the installer registered under the same id.
 */
public final class DataSync {

    private static final Logger LOGGER = Logs.get();

    /** Size in bytes above which a data set is warned about as near the game's packet limit. */
    static final int NEAR_LIMIT = 921600;

    private record DataSet(Supplier<Map<String, String>> raw,
                           Consumer<Map<String, String>> install) {}

    /**
     * Insertion-ordered, so sets are sent in the order they were registered.
     */
    private static final Map<String, DataSet> SETS = new LinkedHashMap<>();

    private DataSync() {}

    /**
     * Register a data set under {@code id}. Registering the same id twice throws.
     */
    public static void register(String id,
                                Supplier<Map<String, String>> raw,
                                Consumer<Map<String, String>> install) {
        // The first registration is kept. A second one with the same id throws and does not
        // replace it.
        if (SETS.putIfAbsent(id, new DataSet(raw, install)) != null) {
            throw new IllegalStateException("data set " + id + " is registered twice");
        }
    }

    /** Send every registered set to one player. */
    public static void send(ServerPlayer player) {
        int total = 0;
        int largest = 0;
        String biggest = "";
        for (var set : SETS.entrySet()) {
            // The supplier runs again for every player on every send, so the data is read fresh
            // each time.
            SyncDataPacket packet = new SyncDataPacket(set.getKey(), set.getValue().raw().get());
            int size = SyncDataPacket.size(packet);
            total += size;
            if (size > largest) {
                largest = size;
                biggest = set.getKey();
            }
            // This only logs a warning. The set is still sent.
            if (size > NEAR_LIMIT) {
                LOGGER.warn("[DataSync] data set {} is {} bytes, near the game's packet limit",
                        set.getKey(), size);
            }
            FaunaNetwork.sendToPlayer(packet, player);
        }
        LOGGER.debug("[DataSync] sent {} data sets to {}: {} bytes, the largest {} at {} bytes",
                SETS.size(), player.getScoreboardName(), total, biggest, largest);
    }

    /** Hand one raw set to its installer; a set id this client never registered is logged and skipped. */
    static void install(String id, Map<String, String> files) {
        // Ids must be registered the same way on both sides. An id unknown here is dropped, and
        // its data is lost.
        DataSet set = SETS.get(id);
        if (set == null) {
            LOGGER.warn("[DataSync] the server sent data set {}, which this client does not know", id);
            return;
        }
        set.install().accept(files);
    }
}
