package net.lannefen.liberanimalium.fauna.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Two minds in one scripted exchange, such as a spar, play or a territory
 * dispute.
 *
 * <p>The hand and the draw are derived from the two ids and the tick on which
 * the session opened, so both members agree on them without coordinating.
 * Settled pairs are remembered after the session closes.
 */
public final class PairSession {

    /** The exchange kinds that use a pair. */
    public static final String DISPUTE = "territory_contest";
    public static final String PLAY = "play";
    public static final String SPAR = "spar";

    /**
     * Keyed by pair, so each pair holds at most one live session whatever its kind.
     */
    private static final Map<PairKey, PairSession> LIVE = new HashMap<>();
    /**
     * Outlives the session. close leaves it; only breakTruce, closeStale and clearAll remove it.
     */
    private static final Map<Settlement, Long> SETTLED = new HashMap<>();

    private record Settlement(PairKey pair, String kind) {}

    private final PairKey pair;
    private final String kind;
    private final long startedTick;
    /** -1 or +1, derived from the pair and the start tick. */
    private final int hand;

    /** The side leading the current round, or null. */
    private @Nullable UUID leader;
    /** Rounds completed. */
    private int rounds;
    /** When a round last completed or progress was noted, for the stale sweep. */
    private long lastProgressTick;

    private boolean loJoined;
    private boolean hiJoined;

    private PairSession(PairKey pair, String kind, long startedTick) {
        this.pair = pair;
        this.kind = kind;
        this.startedTick = startedTick;
        this.lastProgressTick = startedTick;
        this.hand = rollHand(pair, startedTick);
    }

    private static int rollHand(PairKey pair, long startedTick) {
        // Below 0.5 gives +1, otherwise -1. The same pair and start tick always give the same
        // hand.
        return Seeds.unitPair(pair.lo(), pair.hi(), startedTick) < 0.5f ? 1 : -1;
    }

    // ---- lifecycle ----

    /** The live session of this kind for the pair, else a fresh one replacing any other. */
    public static PairSession open(UUID a, UUID b, String kind, long gameTime) {
        PairKey key = PairKey.of(a, b);
        PairSession live = LIVE.get(key);
        // A different kind replaces the live session, dropping its leader, rounds and joins. The
        // new start tick also changes hand and draw.
        if (live != null && live.kind.equals(kind)) return live;
        PairSession fresh = new PairSession(key, kind, gameTime);
        LIVE.put(key, fresh);
        return fresh;
    }

    public static @Nullable PairSession find(UUID a, UUID b) {
        return LIVE.get(PairKey.of(a, b));
    }

    /** Close the pair's session. A truce noted by {@link #noteSettled} survives this call. */
    public static void close(UUID a, UUID b) {
        LIVE.remove(PairKey.of(a, b));
    }

    /** Remove every live session the entity is part of. */
    public static void closeAll(UUID id) {
        LIVE.keySet().removeIf(k -> k.involves(id));
    }

    /** Record that the pair settled an exchange of this kind at {@code gameTime}. */
    public static void noteSettled(UUID a, UUID b, String kind, long gameTime) {
        // A later settlement of the same kind overwrites the earlier time.
        SETTLED.put(new Settlement(PairKey.of(a, b), kind), gameTime);
    }

    /** Ticks after a settlement during which a blow does not break the truce. */
    private static volatile long settledGrace = 20L;

    /** Widen the grace to cover the longest strike, never below 20 ticks. */
    public static void noteLongestStrike(int ticks) {
        // A 30-tick strike gives 38 and a 5-tick strike gives 20. The grace is shared by all
        // pairs, and the last call sets it, so a shorter strike narrows it again.
        settledGrace = Math.max(20L, ticks + 8);
    }

    public static void breakTruce(UUID a, UUID b, String kind) {
        SETTLED.remove(new Settlement(PairKey.of(a, b), kind));
    }

    /** Break the truce unless it was settled within the grace window before the blow. */
    public static void breakTruce(UUID a, UUID b, String kind, long blowGameTime) {
        if (settledRecently(a, b, kind, blowGameTime, settledGrace)) return;
        breakTruce(a, b, kind);
    }

    public static boolean settledRecently(UUID a, UUID b, String kind, long gameTime, long window) {
        Long at = SETTLED.get(new Settlement(PairKey.of(a, b), kind));
        // The window is strict. Settled at 100 with window 20, a blow at 119 is recent and one at
        // 120 is not. A time before the settlement also counts as recent.
        return at != null && gameTime - at < window;
    }

    /** Drop idle sessions and old settlements; runs at most once per game tick. */
    public static void closeStale(long gameTime, long maxIdleTicks, long settledKeepTicks) {
        // Several callers in one tick sweep only once. sweptTick starts at Long.MIN_VALUE, so the
        // first call always runs.
        if (gameTime == sweptTick) return;
        sweptTick = gameTime;
        // Strict comparison: a session idle exactly maxIdleTicks survives this sweep.
        LIVE.entrySet().removeIf(e -> gameTime - e.getValue().lastProgressTick > maxIdleTicks);
        SETTLED.entrySet().removeIf(e -> gameTime - e.getValue() > settledKeepTicks);
    }

    /** Tick of the last sweep. */
    private static long sweptTick = Long.MIN_VALUE;

    /** Mark the party as joined in every live session of this kind it belongs to. */
    public static void joinAll(UUID party, String kind) {
        for (var e : LIVE.entrySet())
            if (e.getKey().involves(party) && e.getValue().kind.equals(kind)) e.getValue().join(party);
    }

    /** Whether the id is part of any live pair. */
    public static boolean involves(UUID id) {
        for (PairKey k : LIVE.keySet()) if (k.lo().equals(id) || k.hi().equals(id)) return true;
        return false;
    }

    public static void clearAll() {
        // Reset so the next closeStale runs even on the tick of the last sweep.
        sweptTick = Long.MIN_VALUE;
        LIVE.clear();
        SETTLED.clear();
    }

    // ---- the role ----

    public String kind() {
        return kind;
    }

    public long startedTick() {
        return startedTick;
    }

    public int hand() {
        return hand;
    }

    /** The current round's leader, or null when none has been set. */
    public @Nullable UUID leader() {
        return leader;
    }

    public boolean isLeader(UUID id) {
        return leader != null && leader.equals(id);
    }

    // ---- the draw ----

    /** One draw on the pair, the same for both members, keyed by the start tick and the kind. */
    public float draw() {
        // Fixed for the session, so every call returns the same value. Adding the kind's hash
        // shifts the seed, so kinds opened on the same tick draw differently.
        return Seeds.unitPair(pair.lo(), pair.hi(), startedTick + kind.hashCode());
    }

    /** Rounds completed. */
    public int rounds() {
        return rounds;
    }

    // ---- mutation ----

    /** Set the leader; only a member of the pair can lead. */
    public void setLeader(UUID id) {
        // Throws for ids outside the pair.
        if (!pair.involves(id))
            throw new IllegalArgumentException(id + " cannot lead " + pair);
        leader = id;
    }

    public void swapLeader() {
        // With no leader set this does nothing.
        if (leader != null) leader = pair.other(leader);
    }

    /** A round completed. */
    public void completeRound(long gameTime) {
        rounds++;
        lastProgressTick = gameTime;
    }

    /** Progress without a round completing, so the stale sweep keeps the session. */
    public void noteProgress(long gameTime) {
        lastProgressTick = gameTime;
    }

    /** Mark a member of the pair as joined; other ids are ignored. */
    public void join(UUID id) {
        if (pair.lo().equals(id)) loJoined = true;
        else if (pair.hi().equals(id)) hiJoined = true;
    }

    public boolean joined(UUID id) {
        // False for ids outside the pair.
        return pair.lo().equals(id) ? loJoined
                : pair.hi().equals(id) && hiJoined;
    }
}
