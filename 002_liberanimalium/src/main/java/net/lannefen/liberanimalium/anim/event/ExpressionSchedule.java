package net.lannefen.liberanimalium.anim.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.ExpressionKey;

/**
 * The held-expression schedule for keys of the form {@code <base>.<edge>}. An
 * opening edge opens the base's window and a closing edge closes it; while a
 * window is open, rows under its opening keys with {@code repeatEvery > 0} are
 * due again whenever their cooldown allows. Lingering rows stay due until their
 * linger time runs out.
 */
public final class ExpressionSchedule {

    /** A window older than this many ticks is dropped. */
    public static final long WINDOW_MAX_TICKS = 6000L; // 5 min at 20 ticks per second

    /** state base → tick its opening edge was accepted. */
    private final Map<String, Long> openedAt = new HashMap<>();
    /** expression key → tick the next play is allowed (cooldown). */
    private final Map<String, Long> nextAllowed = new HashMap<>();
    /** expression key → tick it stops lingering (absent = not lingering). */
    private final Map<String, Long> lingerUntil = new HashMap<>();

    /**
     * The expression just decided, if the table knows it AND cooldown allows it —
     * also arming that key's cooldown. Lingering rows start their linger clock here.
     */
    public String accept(String key, long now, EventTable table) {
        // Windows open and close before the cooldown check, so an edge moves its window even when
        // its own row is missing or on cooldown.
        String base = baseOf(key);
        if (base != null) {
            // A repeated opening edge restarts the window's age clock.
            if (opens(key)) openedAt.put(base, now);
            else {
                openedAt.remove(base);
                // closing clears the matching opening key's cooldown, so the next opening can fire at once
                nextAllowed.remove(key(base, key));
            }
        }
        // allowed() arms the cooldown as a side effect, so an accepted key counts as played.
        if (!allowed(key, now, table)) return null;
        EventRow row = table.row(key);
        // For example, at now=100 with linger=40, the key stays due until tick 140, when due()
        // removes it.
        if (row != null && row.lingers()) lingerUntil.put(key, now + row.linger());
        return key;
    }

    /**
     * The held expressions due this tick: every row that lingers, or repeats under a
     * state that is still open, subject to each key's cooldown, pruning expired
     * windows and lingers on the way.
     */
    public List<String> due(long now, EventTable table) {
        // Most ticks have nothing open or lingering and return here without allocating.
        if (openedAt.isEmpty() && lingerUntil.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(1);
        if (!lingerUntil.isEmpty()) {
            List<String> closed = null;
            for (Map.Entry<String, Long> window : lingerUntil.entrySet()) {
                // Expired keys are collected and removed after the loop, because removing inside
                // it would break the HashMap iteration.
                if (now >= window.getValue()) {
                    if (closed == null) closed = new ArrayList<>(1);
                    closed.add(window.getKey());
                } else if (allowed(window.getKey(), now, table)) {
                    out.add(window.getKey());
                }
            }
            if (closed != null) for (String key : closed) lingerUntil.remove(key);
        }
        if (openedAt.isEmpty()) return out;
        List<String> expired = null;
        for (Map.Entry<String, Long> window : openedAt.entrySet()) {
            // For example, a window opened at tick 0 is still live at 6000 and dropped from tick
            // 6001 on.
            if (now - window.getValue() > WINDOW_MAX_TICKS) {
                if (expired == null) expired = new ArrayList<>(1);
                expired.add(window.getKey());
                continue;
            }
            for (String opening : OPENING) {
                String key = window.getKey() + "." + opening;
                EventRow row = table.row(key);
                if (row == null || row.repeatEvery() <= 0) continue;
                if (allowed(key, now, table)) out.add(key);
            }
        }
        if (expired != null) for (String base : expired) openedAt.remove(base);
        return out;
    }

    public boolean isOpen(String base) {
        return openedAt.containsKey(base);
    }

    public boolean isLingering(String key) {
        return lingerUntil.containsKey(key);
    }

    private boolean allowed(String key, long now, EventTable table) {
        EventRow row = table.row(key);
        if (row == null) return false;
        Long next = nextAllowed.get(key);
        if (next != null && now < next) return false;
        // The longer of the two gaps wins, e.g. cooldown 10 and repeatEvery 40 allow the next play
        // 40 ticks later.
        int gap = Math.max(row.cooldown(), row.repeatEvery());
        if (gap > 0) nextAllowed.put(key, now + gap);
        return true;
    }

    /** The words that OPEN a state's window; CLOSING holds the matching closing word at each index. */
    private static final String[] OPENING = {ExpressionKey.Edge.ENTER.word(),
            ExpressionKey.Edge.BEGIN.word(),
            ExpressionKey.Edge.RAISE.word()};
    private static final String[] CLOSING = {ExpressionKey.Edge.EXIT.word(),
            ExpressionKey.Edge.END.word(),
            ExpressionKey.Edge.DROP.word()};

    private static boolean opens(String key) {
        for (String word : OPENING) if (key.endsWith("." + word)) return true;
        return false;
    }

    /** The state an opening or closing key belongs to, or null if it is neither. */
    private static String baseOf(String key) {
        // Strips the dot and the edge word to leave the base. Opening words are tried before
        // closing words.
        for (String word : OPENING) if (key.endsWith("." + word)) return key.substring(0, key.length() - word.length() - 1);
        for (String word : CLOSING) if (key.endsWith("." + word)) return key.substring(0, key.length() - word.length() - 1);
        return null;
    }

    /**
     * The opening key paired with a closing key, by position in the edge groups,
     * or the key itself if it ends in no closing word.
     */
    private static String key(String base, String closingKey) {
        for (int i = 0; i < CLOSING.length; i++) {
            if (closingKey.endsWith("." + CLOSING[i])) return base + "." + OPENING[i];
        }
        return closingKey;
    }
}
