package net.lannefen.liberanimalium.fauna.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * One shared episode between two creatures — a dispute, a sparring match, a play bout.
 * The {@link PairKey} is the identity, {@code kind} the mode.
 *
 * <p>Sparring alternates initiative across rounds: {@link #leader()} is the party that strikes
 * next.
 *
 * <p>The registries are static so both parties of a pair see the same session. Idle sessions
 * and old settlements are dropped by {@link #closeStale}.
 */
public final class PairSession {

    /** A territory dispute. */
    public static final String DISPUTE = "territory_contest";

    /** A play bout. */
    public static final String PLAY = "play";

    /** A sparring match. */
    public static final String SPAR = "spar";

    /**
     * Keyed by pair alone: a pair has at most one live session, whatever its kind.
     */
    private static final Map<PairKey, PairSession> LIVE = new HashMap<>();

    /**
     * Recently settled episodes, stamped with the game time they ended. Keyed by pair and
     * kind.
     */
    private static final Map<Settlement, Long> SETTLED = new HashMap<>();

    /**
     * Record equality lets a freshly built Settlement find the stored stamp.
     */
    private record Settlement(PairKey pair, String kind) {}

    private final PairKey pair;
    private final String kind;
    private final long startedTick;
    private final int hand;
    private @Nullable UUID leader;
    private int rounds;
    private long lastProgressTick;
    private boolean loJoined;
    private boolean hiJoined;

    private PairSession(PairKey pair, String kind, long startedTick) {
        this.pair = pair;
        this.kind = kind;
        this.startedTick = startedTick;
        this.lastProgressTick = startedTick;
        // Both parties get the same hand, because it depends only on the pair and the start tick.
        this.hand = rollHand(pair, startedTick);
    }

    private static int rollHand(PairKey pair, long startedTick) {
        return Seeds.unitPair(pair.lo(), pair.hi(), startedTick) < 0.5f ? +1 : -1;
    }

    /**
     * The existing session of the same kind, or a fresh one. A session of another kind is
     * replaced.
     */
    public static PairSession open(UUID a, UUID b, String kind, long gameTime) {
        PairKey key = PairKey.of(a, b);
        PairSession existing = LIVE.get(key);
        // Reusing keeps rounds, leader and joined flags. Any other kind starts a new session,
        // resetting them; settlements are left alone.
        if (existing != null && existing.kind.equals(kind)) {
            return existing;
        }
        PairSession fresh = new PairSession(key, kind, gameTime);
        LIVE.put(key, fresh);
        return fresh;
    }

    /** The session these two are in, or {@code null}. */
    @Nullable
    public static PairSession find(UUID a, UUID b) {
        return LIVE.get(PairKey.of(a, b));
    }

    /** Drop the session of this pair. */
    public static void close(UUID a, UUID b) {
        LIVE.remove(PairKey.of(a, b));
    }

    /** Drop every session containing a creature. */
    public static void closeAll(UUID creature) {
        // Removing through the key set removes the map entries themselves.
        LIVE.keySet().removeIf(key -> key.involves(creature));
    }

    /** Note that an episode of this kind between the two reached resolution. */
    public static void noteSettled(UUID a, UUID b, String kind, long gameTime) {
        // A later settlement of the same kind overwrites the earlier stamp.
        SETTLED.put(new Settlement(PairKey.of(a, b), kind), gameTime);
    }

    /**
     * How long after a settlement a blow leaves the truce standing. At least 20 ticks,
     * stretched by {@link #noteLongestStrike}.
     */
    private static volatile long settledGrace = 20L;

    /** Stretch the {@link #breakTruce} grace to cover a strike of this length plus 8 ticks. */
    public static void noteLongestStrike(int ticks) {
        // Replaces the grace each time: a 30-tick strike gives 38, and a later 5-tick strike drops
        // it back to the 20 floor. The value is shared by all pairs.
        settledGrace = Math.max(20L, ticks + 8);
    }

    /** Forget the settlement of this kind between the two. */
    public static void breakTruce(UUID a, UUID b, String kind) {
        SETTLED.remove(new Settlement(PairKey.of(a, b), kind));
    }

    /**
     * As {@link #breakTruce(UUID, UUID, String)}, unless the blow landed within the grace
     * window after the settlement.
     */
    public static void breakTruce(UUID a, UUID b, String kind, long contactGameTime) {
        // Settled at 1000 with a grace of 20: a blow at 1010 leaves the truce, one at 1020 breaks
        // it.
        if (settledRecently(a, b, kind, contactGameTime, settledGrace)) {
            return; // it landed inside the settlement's grace window
        }
        breakTruce(a, b, kind);
    }

    /**
     * Whether this pair settled that kind of episode within {@code windowTicks} of
     * {@code gameTime}.
     */
    public static boolean settledRecently(UUID a, UUID b, String kind, long gameTime, long windowTicks) {
        Long at = SETTLED.get(new Settlement(PairKey.of(a, b), kind));
        // Strict bound: with a window of 600 after a settlement at 1000, this holds through 1599
        // and fails at 1600. A gameTime before the stamp gives a negative difference and counts as
        // recent.
        return at != null && gameTime - at < windowTicks;
    }

    /**
     * Close sessions idle past {@code maxIdleTicks} and drop settlement stamps older than
     * {@code settledKeepTicks}.
     */
    public static void closeStale(long gameTime, long maxIdleTicks, long settledKeepTicks) {
        // A second call in the same tick does nothing, even with different limits.
        if (gameTime == sweptTick) return;   // at most once per game tick
        sweptTick = gameTime;
        // Strictly greater: a session idle for exactly maxIdleTicks survives this sweep.
        LIVE.entrySet().removeIf(entry -> gameTime - entry.getValue().lastProgressTick > maxIdleTicks);
        SETTLED.entrySet().removeIf(entry -> gameTime - entry.getValue() > settledKeepTicks);
    }

    /** The game time {@link #closeStale} last swept — its throttle. */
    private static long sweptTick = Long.MIN_VALUE;

    /** Mark {@code party} as joined in every live session of {@code kind} that involves it. */
    public static void joinAll(UUID party, String kind) {
        for (var entry : LIVE.entrySet()) {
            if (entry.getKey().involves(party) && entry.getValue().kind.equals(kind)) {
                entry.getValue().join(party);
            }
        }
    }

    /** Whether the creature is in any live session of any kind. */
    public static boolean involves(UUID creature) {
        for (PairKey key : LIVE.keySet()) {
            if (key.involves(creature)) return true;
        }
        return false;
    }

    /** Clear all sessions, settlements and the sweep throttle. */
    public static void clearAll() {
        sweptTick = Long.MIN_VALUE;
        LIVE.clear();
        SETTLED.clear();
    }

    public String kind() {
        return kind;
    }

    public long startedTick() {
        return startedTick;
    }

    /** The pair's hand for this session: +1 or -1, rolled from the pair and start tick. */
    public int hand() {
        return hand;
    }

    /** The party that strikes next; {@code null} until set. */
    @Nullable
    public UUID leader() {
        return leader;
    }

    /** Whether {@code creature} is the current leader. */
    public boolean isLeader(UUID creature) {
        return leader != null && leader.equals(creature);
    }

    /** The pair's shared draw in [0, 1) for this session, derived from the pair, start tick and kind. */
    public float draw() {
        // Adding the kind's hash offsets the seed, so the draw differs from the hand's seed and
        // between kinds for the same pair and tick.
        return Seeds.unitPair(pair.lo(), pair.hi(), startedTick + kind.hashCode());
    }

    /** Completed rounds. */
    public int rounds() {
        return rounds;
    }

    /** When the session last made progress. */
    public long lastProgressTick() {
        return lastProgressTick;
    }

    /** Name the leader — only a party of the pair may lead. */
    public void setLeader(UUID creature) {
        if (!pair.involves(creature)) {
            throw new IllegalArgumentException(creature + " cannot lead " + pair);
        }
        leader = creature;
    }

    /** Hand the lead to the other party. */
    public void swapLeader() {
        if (leader != null) {
            // With no leader set, swapping leaves it null.
            leader = pair.other(leader);
        }
    }

    /** Count a completed round and refresh the session clock. */
    public void completeRound(long gameTime) {
        rounds++;
        lastProgressTick = gameTime;
    }

    /** Refresh the session clock without counting a round. */
    public void noteProgress(long gameTime) {
        lastProgressTick = gameTime;
    }

    /** Mark this party as joined. */
    public void join(UUID creature) {
        // A creature outside the pair is ignored silently, unlike in setLeader.
        if (pair.lo().equals(creature)) {
            loJoined = true;
        } else if (pair.hi().equals(creature)) {
            hiJoined = true;
        }
    }

    /** Whether this party has joined. */
    public boolean joined(UUID creature) {
        // False for a creature outside the pair.
        return pair.lo().equals(creature) ? loJoined : pair.hi().equals(creature) && hiJoined;
    }
}
