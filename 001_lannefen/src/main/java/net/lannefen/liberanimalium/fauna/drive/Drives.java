package net.lannefen.liberanimalium.fauna.drive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The drive registry: maps drive ids to stable ordinals, built-in ids first, then host-registered ones.
 * <p>
 * {@link #register} appends a host-supplied drive and refuses a duplicate id.
 */
public final class Drives {

    private Drives() {
    }

    /**
     * Every built-in drive id, in ordinal order; inserting a new id before an existing one shifts the ordinals after it.
     */
    public static final List<String> BUILT_IN = List.of(
            "beg", "bring", "buck", "command", "enmity", "explore", "forage", "friend", "loaf",
            "noise", "pack", "perch", "pilfer", "play", "prey", "rest", "rival", "space", "spar",
            "stuck", "threat", "wander", "warn", "rescue");

    /**
     * With the 24 built-in ids, 231 host ids fit, for ordinals 0 to 254.
     */
    private static final int MAX_DRIVES = 255;

    /**
     * Copy-on-write, so reads in all, indexOf and at run without the lock while register appends
     * under it.
     */
    private static final List<String> HOST = new CopyOnWriteArrayList<>();

    /**
     * Registers a host-supplied drive id at the next free ordinal. Refuses a duplicate id, or any id once no ordinal is left.
     */
    public static synchronized void register(String id) {
        // The check and the add share one lock, so two threads cannot both register the same id.
        if (BUILT_IN.contains(id) || HOST.contains(id)) {
            throw new IllegalArgumentException("drive '" + id + "' is already registered");
        }
        if (BUILT_IN.size() + HOST.size() >= MAX_DRIVES) {
            throw new IllegalStateException("no activity ordinal is left for drive '" + id + "'");
        }
        HOST.add(id);
    }

    /**
     * The full drive list: built-in ids, then host-registered ones.
     */
    public static List<String> all() {
        // With no host ids the built-in list itself is returned; either result is unmodifiable.
        if (HOST.isEmpty()) return BUILT_IN;
        var out = new java.util.ArrayList<String>(BUILT_IN.size() + HOST.size());
        out.addAll(BUILT_IN);
        out.addAll(HOST);
        return List.copyOf(out);
    }

    /**
     * The ordinal for {@code id}, or {@code -1} if it was never registered.
     */
    public static int indexOf(String id) {
        int i = BUILT_IN.indexOf(id);
        if (i >= 0) return i;
        int h = HOST.indexOf(id);
        // Host ids follow the built-ins: the first one registered gets ordinal 24.
        return h < 0 ? -1 : BUILT_IN.size() + h;
    }

    /**
     * The id at an ordinal, or {@code null} if none is registered there.
     */
    public static String at(int index) {
        // Negative ordinals and ordinals past the last one both give null.
        if (index < 0) return null;
        if (index < BUILT_IN.size()) return BUILT_IN.get(index);
        int h = index - BUILT_IN.size();
        return h < HOST.size() ? HOST.get(h) : null;
    }
}
