package net.lannefen.liberanimalium.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.Util;

/**
 * Bodies drawn while detached from the world.
 *
 * <p>A body drawn under an id its level does not map back to it is tracked
 * here; once it has not been drawn for a while, its render caches are
 * released through {@link FaunaRenderer#onBodyRemoved}.
 */
public final class DetachedBodies {

    private DetachedBodies() {
    }

    /**
     * How long a detached body may go undrawn before its caches are released.
     */
    private static final long KEEP_MILLIS = 1_000;

    /** Last time each detached body was drawn, by id. */
    private static final Map<Integer, Seen> SEEN = new HashMap<>();

    private static final class Seen {
        final FaunaBase body;
        long at;

        Seen(FaunaBase body) {
            this.body = body;
        }
    }

    /**
     * Marks {@code body} as drawn just now. Bodies that their level returns
     * for their own id are ignored.
     */
    static void drawn(FaunaBase body) {
        // A body its level still returns for its id is in the world and is not tracked.
        if (body.level().getEntity(body.getId()) == body) {
            return;
        }
        // A later body drawn under a tracked id only refreshes the time; the first body stays the
        // one released.
        SEEN.computeIfAbsent(body.getId(), id -> new Seen(body)).at = Util.getMillis();
    }

    /** Releases the caches of detached bodies not drawn recently. */
    public static void sweep() {
        if (SEEN.isEmpty()) {
            return;
        }
        long now = Util.getMillis();
        Iterator<Seen> it = SEEN.values().iterator();
        while (it.hasNext()) {
            Seen seen = it.next();
            // A body drawn exactly KEEP_MILLIS ago is still kept.
            if (now - seen.at <= KEEP_MILLIS) {
                continue;
            }
            // Removed through the iterator, the only way to drop entries from the map mid-loop.
            it.remove();
            FaunaRenderer.onBodyRemoved(seen.body);
        }
    }
}
