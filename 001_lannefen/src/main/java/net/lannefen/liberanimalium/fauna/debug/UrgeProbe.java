package net.lannefen.liberanimalium.fauna.debug;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

/**
 * Watches urgings as they bend an animal's view of a target: while listening, each one is kept
 * (the last {@link #CAP}) and logged. Off by default; {@link FaunaCommand} turns it on.
 */
public final class UrgeProbe {

    private static final Logger LOG = Logs.get("URGEPROBE");

    /** Urgings kept for reading back. */
    static final int CAP = 64;

    /**
     * One urging and what it did.
     *
     * @param animal the urged animal
     * @param owner  who urged
     * @param target the target urged toward
     * @param calm   whether the urging was calm
     * @param word   how much the owner's word weighed
     * @param before the animal's relation to the target before
     * @param after  and after
     * @param tick   when, in game time
     */
    public record Urge(UUID animal, UUID owner, UUID target, boolean calm, float word, Relation before,
            Relation after, long tick) {
    }

    private static volatile boolean listening;
    private static final Deque<Urge> RECENT = new ArrayDeque<>();

    private UrgeProbe() {}

    public static boolean listening() {
        return listening;
    }

    /** Start or stop listening; stopping drops what was kept. */
    public static synchronized void listen(boolean on) {
        listening = on;
        if (!on) RECENT.clear();
    }

    public static synchronized void urged(Urge urge) {
        if (!listening) return;
        RECENT.addLast(urge);
        while (RECENT.size() > CAP) RECENT.pollFirst();
        LOG.info("t={} {} urged by {} toward {} calm={} word={} {} -> {}", urge.tick(), urge.animal(),
                urge.owner(), urge.target(), urge.calm(), String.format("%.2f", urge.word()), urge.before(),
                urge.after());
    }

    /** The urgings kept, oldest first. */
    public static synchronized List<Urge> recent() {
        return List.copyOf(RECENT);
    }
}
