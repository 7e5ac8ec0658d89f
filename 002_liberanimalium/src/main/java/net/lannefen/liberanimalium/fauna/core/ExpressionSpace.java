package net.lannefen.liberanimalium.fauna.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.behavior.Ladders;
import net.lannefen.liberanimalium.fauna.drive.Drives;
import net.lannefen.liberanimalium.fauna.maneuver.MoveStyles;

/**
 * The set of keys the fauna layer can actually produce — derived from the registered substrate, not
 * hand-maintained.
 *
 * <p>Derived, not listed: a new drive, rung, beat, mode, pose, or body is registered once and its
 * keys appear here automatically.
 */
public final class ExpressionSpace {

    private ExpressionSpace() {}

    /** The derived set, re-derived only if the registered drives or ladders changed in number. */
    private static volatile Set<String> cached;
    private static volatile int cachedDrives = -1;
    private static volatile int cachedLadders = -1;

    /** All registered expression keys. Cheap to call; rebuilds only when registration changes. */
    public static Set<String> all() {
        // Counts are read before deriving, so a registration landing mid-derive leaves older
        // counts stored and the next call derives again.
        int drives = Drives.all().size();
        int ladders = Ladders.ladderedDrives().size();
        // One read of the volatile, so the check and the return see the same set. Racing callers
        // may each derive; for the same registrations the sets are equal and the last write wins.
        Set<String> out = cached;
        if (out == null || cachedDrives != drives || cachedLadders != ladders) {
            out = derive();
            cached = out;
            cachedDrives = drives;
            cachedLadders = ladders;
        }
        return out;
    }

    /** Is {@code key} something the fauna layer can produce? */
    public static boolean contains(String key) {
        return all().contains(key);
    }

    /**
     * The nearest legal keys to {@code key} by shared prefix, at most {@code limit} of them.
     */
    public static List<String> nearMisses(String key, int limit) {
        List<String> ranked = new java.util.ArrayList<>(all());
        // Descending by shared prefix with key; List.sort is stable, so ties keep derivation
        // order. E.g. for key "abcx", "abcd" shares 3 and ranks above "abz" with 2.
        ranked.sort((a, b) -> Integer.compare(sharedPrefix(b, key), sharedPrefix(a, key)));
        // limit must not be negative; zero yields an empty list.
        return List.copyOf(ranked.subList(0, Math.min(limit, ranked.size())));
    }

    private static int sharedPrefix(String a, String b) {
        int n = Math.min(a.length(), b.length());
        int i = 0;
        while (i < n && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    private static Set<String> derive() {
        // Insertion order fixes iteration and near-miss tie order; a key produced twice is kept
        // once.
        Set<String> out = new LinkedHashSet<>();
        for (String drive : Drives.all()) {
            out.add(ExpressionKey.drive(drive, ExpressionKey.Edge.BEGIN).key());
            out.add(ExpressionKey.drive(drive, ExpressionKey.Edge.END).key());
        }
        for (String drive : Ladders.ladderedDrives()) {
            for (String rung : Ladders.rungsOf(drive)) {
                out.add(ExpressionKey.rung(drive, rung, ExpressionKey.Edge.ENTER).key());
                out.add(ExpressionKey.rung(drive, rung, ExpressionKey.Edge.EXIT).key());
            }
        }
        for (MoveStyles.Primitive beat : MoveStyles.Primitive.values()) {
            out.add(ExpressionKey.beat(beat.name(), ExpressionKey.Edge.BEGIN).key());
            out.add(ExpressionKey.beat(beat.name(), ExpressionKey.Edge.END).key());
        }
        // Every ordered pair of distinct modes: n modes give n*(n-1) keys, e.g. 3 modes give 6.
        for (MoveMode from : MoveMode.values()) {
            for (MoveMode to : MoveMode.values()) {
                if (from != to) {
                    out.add(ExpressionKey.mode(from.name(), to.name()).key());
                }
            }
        }
        for (PoseFlag pose : PoseFlag.values()) {
            out.add(ExpressionKey.pose(pose, ExpressionKey.Edge.RAISE).key());
            out.add(ExpressionKey.pose(pose, ExpressionKey.Edge.DROP).key());
        }
        for (ExpressionKey.Body body : ExpressionKey.Body.values()) {
            out.add(ExpressionKey.body(body).key());
        }
        // Read-only, since this one instance is cached and handed to every caller.
        return Collections.unmodifiableSet(out);
    }
}
