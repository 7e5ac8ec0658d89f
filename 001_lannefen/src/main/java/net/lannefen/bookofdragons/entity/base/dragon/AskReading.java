package net.lannefen.bookofdragons.entity.base.dragon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.lannefen.bookofdragons.discovery.DiscoveryManager;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.BookStripMessage;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.debug.MindLog;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * the book reads the action a wild dragon is asking of a player once the player has looked at it
 * long enough. server-authoritative: the read is sent to the player as a strip and learned by their
 * discovery book.
 */
public final class AskReading {

    /** ticks a target must hold the crosshair before the book reads it. */
    static final long DWELL_TICKS = 40;

    /** distance along the player's view the read reaches. */
    static final double READ_RANGE = 48.0;

    /**
     * inflates a dragon's hitbox before the view is cast. only wilds are read, so it never reaches
     * a pet.
     */
    static final double LOOK_MARGIN = 0.5;

    /** ticks between scans. */
    private static final int PERIOD = 2;

    /** what one player's book says about the dragons asking of them, keyed by entity id. */
    private static final class Reader {

        /** the action each dragon is known to be asking of them. */
        final Map<Integer, String> asks = new HashMap<>();

        /** what the brain was holding the last time the strip was written, per dragon. */
        final Map<Integer, String> bodies = new HashMap<>();

        /** which dragon has the crosshair right now, and since when, the dwell that gates the read. */
        int looking = -1;

        /**
         * game time at which the current dwell began; reset whenever the gaze moves to another
         * dragon or to none.
         */
        long since;

        /** a strip has been written this dwell, another is only for the brain finding a new answer. */
        boolean read;
    }

    /** per player, server only. */
    private static final Map<UUID, Reader> READERS = new HashMap<>();

    /** the common prefix of a waited read. */
    private static final String WAITS = "waits.";

    private AskReading() {
    }

    public static void init() {
        CommonEvents.SERVER_TICK_END.register((Consumer<MinecraftServer>) AskReading::tick);
        CommonEvents.PLAYER_LOGOUT.register((Consumer<ServerPlayer>) p -> READERS.remove(p.getUUID()));
    }

    /**
     * anything but an ask is delivered at once. an ask only registers the dragon with the player's
     * reader, and is read once the player has looked at the dragon long enough.
     */
    static void say(DragonBase dragon, ServerPlayer holder, String kind, String text) {
        if (!kind.equals("ask")) {
            deliver(dragon, holder, kind, text);
            return;
        }
        // the empty act only registers the dragon for scanning. putIfAbsent keeps an act already
        // read, so sameAsk still compares against it.
        READERS.computeIfAbsent(holder.getUUID(), id -> new Reader()).asks.putIfAbsent(dragon.getId(), "");
    }

    private static void tick(MinecraftServer server) {
        // scans run on every second server tick, but the dwell is measured in level game time, so
        // the 40-tick wait holds whatever the period.
        if (server.getTickCount() % PERIOD != 0 || READERS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Reader>> it = READERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Reader> entry = it.next();
            // a reader whose player is no longer online is dropped here as well as on logout.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                it.remove();
                continue;
            }
            Reader reader = entry.getValue();
            // drops dragons that died, were tamed or are no longer in the player's level. bodies
            // is trimmed to match, so it never holds an id that asks does not.
            reader.asks.keySet().removeIf(id -> wild(player, id) == null);
            reader.bodies.keySet().retainAll(reader.asks.keySet());
            if (reader.asks.isEmpty()) continue;
            long now = player.level().getGameTime();
            DragonBase seen = looked(reader, player);
            int id = seen == null ? -1 : seen.getId();
            if (id != reader.looking) {
                // the gaze moved, start the dwell over.
                reader.looking = id;
                reader.since = now;
                reader.read = false;
            }
            // a dwell that began at game time 100 is first read on the first scan at 140 or later.
            if (seen == null || now - reader.since < DWELL_TICKS) continue;
            // the ask comes first, a waited answer only when nothing is asked.
            String act = seen.askFor(player);
            if (act == null) act = seen.waitFor(player);
            if (act == null) continue;
            String body = body(seen);
            // once a strip is written this dwell, it is rewritten only when the held body or the
            // ask word changes. A change of variant alone, such as a.x to a.y, is skipped.
            if (reader.read && body.equals(reader.bodies.get(id)) && sameAsk(act, reader.asks.get(id)))
                continue;
            reader.asks.put(id, act);
            reader.bodies.put(id, body);
            reader.read = true;
            // a waited action is delivered as its own kind.
            deliver(seen, player, act.startsWith(WAITS) ? act : "ask", act);
        }
    }

    /** the id of whatever the dragon's mind is holding, or empty when there is none. */
    private static String body(DragonBase dragon) {
        FaunaMind mind = dragon.faunaMind();
        // the empty string stands for no holder, so the equals check above never meets a null.
        return mind == null || mind.holder() == null ? "" : mind.holder().id();
    }

    /** whether {@code act} names the same ask as {@code last}, ignoring the variant after it. */
    private static boolean sameAsk(String act, String last) {
        return last != null && askOf(act).equals(askOf(last));
    }

    private static String askOf(String act) {
        // "a.x" is cut to "a". A waited act like "waits.a.x" stays whole, and an act with no dot
        // stays as it is.
        int variant = act.indexOf('.');
        // a waited action keeps its full name, any other ask is cut to the word before its first dot.
        return act.startsWith(WAITS) || variant < 0 ? act : act.substring(0, variant);
    }

    /**
     * the nearest asking wild the player is looking at, within {@link #READ_RANGE}, unless a block
     * stands in between.
     */
    private static DragonBase looked(Reader reader, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(READ_RANGE));
        DragonBase best = null;
        double bestDist = Double.MAX_VALUE;
        for (int id : reader.asks.keySet()) {
            DragonBase d = wild(player, id);
            if (d == null) continue;
            AABB box = d.getBoundingBox().inflate(LOOK_MARGIN);
            // with the eye inside the inflated box, the hit is the eye itself at distance zero.
            Vec3 hit = box.contains(eye) ? eye : box.clip(eye, end).orElse(null);
            if (hit == null) continue;
            double dist = eye.distanceToSqr(hit);
            // distances are squared. A dragon no nearer than the best is skipped before the
            // costlier block clip.
            if (dist >= bestDist) continue;
            // a dragon behind a wall is not seen.
            HitResult wall = player.level().clip(new ClipContext(eye, hit, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, player));
            // the block counts only when it is strictly nearer than the dragon's hit point by more
            // than a small tolerance, so a block touching the hit point does not hide the dragon.
            if (wall.getType() == HitResult.Type.BLOCK && eye.distanceToSqr(wall.getLocation()) < dist - 1.0E-4)
                continue;
            bestDist = dist;
            best = d;
        }
        return best;
    }

    private static DragonBase wild(ServerPlayer player, int id) {
        Entity e = player.level().getEntity(id);
        // only a living, untamed DragonBase counts. Anything else at that id reads as gone.
        return (e instanceof DragonBase d && d.isAlive() && !d.isTame()) ? d : null;
    }

    private static void deliver(DragonBase dragon, ServerPlayer holder, String kind, String text) {
        // asks are learned under their ask word. The kinds lost, sated, sniff and trapped, and
        // waited kinds, are never learned. Every other kind is learned as a phase, and the strip
        // is always sent.
        if (kind.equals("ask"))
            DiscoveryManager.learn(holder, dragon.getDragonType(), "ask:" + askOf(text));
        else if (!kind.equals("lost") && !kind.equals("sated") && !kind.equals("sniff")
                && !kind.equals("trapped") && !kind.startsWith(WAITS))
            DiscoveryManager.learn(holder, dragon.getDragonType(), "phase:" + kind);
        ControlNetwork.sendToPlayer(new BookStripMessage(dragon.getId(), kind, text), holder);
        MindLog.event(dragon.speciesId(), dragon.getUUID(), holder.getUUID(),
                "READING " + kind + " " + text, dragon.level().getGameTime());
    }
}
