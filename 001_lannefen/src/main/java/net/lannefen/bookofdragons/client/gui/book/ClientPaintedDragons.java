package net.lannefen.bookofdragons.client.gui.book;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.PaintedDragonsMessage;
import net.lannefen.bookofdragons.network.message.RequestPaintedMessage;
import net.minecraft.Util;

/** Client cache for painted dragons sent by the server. */
public final class ClientPaintedDragons {
    private static final long ASK_EVERY_MS = 2000;

    private static List<PaintedDragonsMessage.Row> rows = List.of();
    private static long serverNow, receivedAt;
    /**
     * MIN_VALUE marks "never asked", so the first ask() always sends.
     */
    private static long asked = Long.MIN_VALUE;
    private static int version;

    private ClientPaintedDragons() {
    }

    public static void update(long now, List<PaintedDragonsMessage.Row> incoming) {
        // Only a change in row count bumps version. A same-size list replaces the rows without
        // bumping it.
        boolean changed = incoming.size() != rows.size();
        rows = List.copyOf(incoming);
        serverNow = now;
        receivedAt = Util.getMillis();
        if (changed) {
            version++;
        }
    }

    /** Drops all rows and lets the next request go out right away. */
    public static void clear() {
        rows = List.of();
        asked = Long.MIN_VALUE;
        version++;
    }

    /** Drops the row of one dragon, if there is one. */
    public static void remove(UUID dragon) {
        List<PaintedDragonsMessage.Row> kept = new ArrayList<>(rows);
        if (kept.removeIf(row -> row.dragon().equals(dragon))) {
            rows = List.copyOf(kept);
            version++;
        }
    }

    public static List<PaintedDragonsMessage.Row> rows() {
        return rows;
    }

    public static int version() {
        return version;
    }

    /** Server time in ticks, advanced by the time passed since the last update. */
    public static long serverNow() {
        // 50 ms per tick: 1000 ms after an update adds 20 ticks.
        return serverNow + (Util.getMillis() - receivedAt) / 50L;
    }

    /** Asks the server for the list, at most once every {@link #ASK_EVERY_MS}. */
    public static void ask() {
        long now = Util.getMillis();
        // Requests within 2000 ms of the last one are dropped, not queued.
        if (asked != Long.MIN_VALUE && now - asked < ASK_EVERY_MS) {
            return;
        }
        asked = now;
        ControlNetwork.sendToServer(new RequestPaintedMessage());
    }
}
