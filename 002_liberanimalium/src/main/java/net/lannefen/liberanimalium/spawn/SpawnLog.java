package net.lannefen.liberanimalium.spawn;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Spawn statistics kept per host: tries, passes, the last outcomes and refusal tallies per rule.
 */
public final class SpawnLog {

    /**
     * Logs are looked up concurrently, so the map is concurrent. Each log guards its own state
     * with synchronized methods.
     */
    private static final Map<String, SpawnLog> BY_HOST = new ConcurrentHashMap<>();

    private long tries;
    private long passes;
    private final Deque<String> last = new ArrayDeque<>();
    /** Refusal counts by rule, then by outcome. */
    private final Map<String, Map<String, Long>> outcomes = new TreeMap<>();

    private SpawnLog() {
    }

    public static SpawnLog of(String host) {
        return BY_HOST.computeIfAbsent(host, h -> new SpawnLog());
    }

    /** Drops every host's log. */
    public static void clearAll() {
        // Logs already handed out stay usable, but they are no longer reachable through of, so the
        // next of call starts a fresh log.
        BY_HOST.clear();
    }

    public synchronized void tried(boolean placed, String outcome) {
        tries++;
        if (placed) passes++;
        // Newest outcome first, keeping only the last 20.
        last.addFirst(outcome);
        while (last.size() > 20) last.removeLast();
    }

    /** Records an outcome in the recent list without counting a try. */
    public synchronized void refused(String outcome) {
        // Tries and passes are unchanged, so passFraction is unaffected.
        last.addFirst(outcome);
        while (last.size() > 20) last.removeLast();
    }

    /** Counts a refusal outcome under the given rule. */
    public synchronized void refused(String rule, String outcome) {
        outcomes.computeIfAbsent(rule, r -> new HashMap<>()).merge(outcome, 1L, Long::sum);
    }

    /** Refusal tallies per rule, most frequent outcome first, as "count outcome" lines. */
    public synchronized Map<String, List<String>> outcomes() {
        Map<String, List<String>> out = new TreeMap<>();
        outcomes.forEach((rule, counts) -> out.put(rule, counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(e -> e.getValue() + " " + e.getKey()).toList()));
        return out;
    }

    public synchronized long tries() {
        return tries;
    }

    /** The fraction of tries that passed, 0.0 before any try. */
    public synchronized double passFraction() {
        // For example, 3 passes in 12 tries give 0.25.
        return tries == 0 ? 0.0 : (double) passes / tries;
    }

    public synchronized List<String> last() {
        // This returns a snapshot, newest first, that later tries do not change.
        return List.copyOf(last);
    }
}
