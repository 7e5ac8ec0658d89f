/*
 * Spots a crouch gesture: three fresh sneak presses within 30 ticks join the player to every
 * "play" pair session. Each server level tick feeds each of its players' sneak states to a Burst,
 * kept in one static map keyed by player UUID. Bursts are created on first sight and removed only
 * by forget.
 */
package net.lannefen.liberanimalium.event;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class PlayBow {
    public static final int CROUCHES = 3;
    public static final int WINDOW_TICKS = 30;

    /**
     * Shared across all server levels, while each tick only visits the players of the level being
     * ticked.
     */
    private static final Map<UUID, Burst> BURSTS = new HashMap<>();

    private PlayBow() {
    }

    public static void onLevelTick(Level level) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        long now = server.getGameTime();
        for (ServerPlayer person : server.players()) {
            Burst burst = BURSTS.computeIfAbsent(person.getUUID(), id -> new Burst());
            boolean down = person.isShiftKeyDown();
            if (burst.crouch(down, now)) {
                PairSession.joinAll(person.getUUID(), "play");
            }
        }
    }

    public static void forget(ServerPlayer person) {
        BURSTS.remove(person.getUUID());
    }

    public static final class Burst {
        private final ArrayDeque<Long> downs = new ArrayDeque<>();
        private boolean was;

        /**
         * Only a change from up to down counts as a press. Presses older than WINDOW_TICKS are
         * dropped, so presses at ticks 100, 115 and 130 return true (130-100 is not over 30),
         * while a third press at 131 drops 100 and leaves two.
         */
        public boolean crouch(boolean down, long now) {
            boolean pressed = down && !was;
            was = down;
            if (!pressed) {
                return false;
            }
            downs.addLast(now);
            while (!downs.isEmpty() && now - downs.peekFirst() > WINDOW_TICKS) {
                downs.removeFirst();
            }
            if (downs.size() < CROUCHES) {
                return false;
            }
            // Clearing makes a fourth quick press begin a new count instead of firing again.
            downs.clear();
            return true;
        }
    }
}
