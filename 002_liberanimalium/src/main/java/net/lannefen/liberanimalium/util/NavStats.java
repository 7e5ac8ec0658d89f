package net.lannefen.liberanimalium.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * Path-search health for the debug display. The search-side feeds
 * ({@link #submitted}, {@link #solved}, {@link #searched}, {@link #stale},
 * {@link #skipped}) only touch atomics, so they may be called from any thread;
 * the per-tick tallies are folded into slow moving averages by {@link #roll}.
 */
public final class NavStats {
    // Moving-average weight given to each new tick's tally.
    private static final double RATE = 0.025;
    /**
     * Per-tick averages times 20 give per-second rates. For example, emaSolves of 0.5 reads as 10
     * solves/s.
     */
    private static final double TICKS_PER_SECOND = 20.0;
    public static final int POCKET_PROBE_NODES = 256;
    /**
     * Both sentinels are negative, so any goalPocket of zero or more is a closed pocket's node
     * count. searched() ignores this value and every other negative except POCKET_OPEN.
     */
    public static final int POCKET_UNKNOWN = -2;
    public static final int POCKET_OPEN = -1;
    private static final double NANOS_PER_MILLI = 1_000_000.0;
    private static final double MICROS_PER_SECOND = 1_000_000.0;

    private static final AtomicLong SUBMITS = new AtomicLong();
    private static final AtomicLong SOLVES = new AtomicLong();
    private static final AtomicLong STALE = new AtomicLong();
    private static final AtomicLong SKIPPED = new AtomicLong();
    private static final AtomicLong NODES = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();
    // Per-outcome tallies behind the debug display's "outcomes" line.
    private static final Map<String, AtomicLong> OUTCOMES =
            new ConcurrentHashMap<>();

    // Searches submitted but not yet solved or skipped.
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    private NavStats() {}

    /** A new search submitted for solving. */
    public static void submitted() {
        SUBMITS.incrementAndGet();
        // Only solved() or skipped() lowers this again. stale() leaves it alone, so a search
        // reported through neither keeps inFlight raised.
        IN_FLIGHT.incrementAndGet();
    }

    /** A search finished after {@code nanos} of pool time. */
    public static void solved(long nanos) {
        SOLVES.incrementAndGet();
        NANOS.addAndGet(nanos);
        // One search reported as both solved and skipped is counted down twice.
        IN_FLIGHT.decrementAndGet();
    }

    /**
     * One finished search, grouped by how it ended. {@code goalStandable} is
     * {@code null} when unknown; {@code goalPocket} is {@link #POCKET_OPEN},
     * {@link #POCKET_UNKNOWN} or the node count of a closed pocket;
     * {@code hRatio} and {@code malusPerBlock} are {@code NaN} when not sampled.
     */
    public record Search(int nodes, String outcome, String goalMode, float goalDistance, float ball, float closest,
            float closestXz, float closestY, Boolean goalStandable, int goalPocket, float hRatio, float malusPerBlock) {}

    /** Per-outcome aggregates backing {@link #detailLines()}. */
    private static final class OutcomeStat {
        final AtomicLong n = new AtomicLong();
        final AtomicLong nodes = new AtomicLong();
        final DoubleAdder goalDistance = new DoubleAdder();
        final DoubleAdder ball = new DoubleAdder();
        final DoubleAdder closest = new DoubleAdder();
        final DoubleAdder closestXz = new DoubleAdder();
        final DoubleAdder closestY = new DoubleAdder();
        final AtomicLong standableYes = new AtomicLong();
        final AtomicLong standableNo = new AtomicLong();
        final AtomicLong pocketClosed = new AtomicLong();     // fully enclosed
        final AtomicLong pocketOpen = new AtomicLong();       // open space found beside the goal
        final AtomicLong pocketNodes = new AtomicLong();      // summed node counts when closed
        // Mean heuristic ratio and mean malus per block, over the samples that carried them.
        final DoubleAdder hRatio = new DoubleAdder();
        final AtomicLong hRatioN = new AtomicLong();
        final DoubleAdder malus = new DoubleAdder();
        final AtomicLong malusN = new AtomicLong();
    }

    /** Per search mode: how often it ran and how many of those searches hit the node cap. */
    private static final class ModeStat {
        final AtomicLong n = new AtomicLong();
        final AtomicLong capped = new AtomicLong();
    }

    private static final Map<String, OutcomeStat> DETAIL =
            new ConcurrentHashMap<>();
    private static final Map<String, ModeStat> MODES =
            new ConcurrentHashMap<>();
    /**
     * Must equal the outcome string exactly for the mode's capped tally to count.
     */
    private static final String CAPPED = "NODE_CAP";

    /** One finished search (lock-free). */
    public static void searched(Search s) {
        // NODES is drained by roll(). The per-outcome and per-mode maps below are lifetime totals
        // that roll() never clears.
        NODES.addAndGet(s.nodes());
        // computeIfAbsent makes threads that first see the same outcome share one counter.
        // ConcurrentHashMap rejects a null outcome or goalMode with a NullPointerException.
        OUTCOMES.computeIfAbsent(s.outcome(), k -> new AtomicLong()).incrementAndGet();
        OutcomeStat d = DETAIL.computeIfAbsent(s.outcome(), k -> new OutcomeStat());
        d.n.incrementAndGet();
        d.nodes.addAndGet(s.nodes());
        d.goalDistance.add(s.goalDistance());
        d.ball.add(s.ball());
        d.closest.add(s.closest());
        d.closestXz.add(s.closestXz());
        d.closestY.add(s.closestY());
        // A null goalStandable is counted in neither bucket, so the standable share covers only
        // known samples.
        if (s.goalStandable() != null) {
            (s.goalStandable() ? d.standableYes : d.standableNo).incrementAndGet();
        }
        if (s.goalPocket() == POCKET_OPEN) d.pocketOpen.incrementAndGet();
        else if (s.goalPocket() >= 0) {
            d.pocketClosed.incrementAndGet();
            d.pocketNodes.addAndGet(s.goalPocket());
        }
        // NaN samples are kept out of the sums, and each mean divides by its own sample count
        // rather than by n.
        if (!Float.isNaN(s.hRatio())) { d.hRatio.add(s.hRatio()); d.hRatioN.incrementAndGet(); }
        if (!Float.isNaN(s.malusPerBlock())) { d.malus.add(s.malusPerBlock()); d.malusN.incrementAndGet(); }
        ModeStat m = MODES.computeIfAbsent(s.goalMode(), k -> new ModeStat());
        m.n.incrementAndGet();
        // Capped searches are counted per goal mode, so the capped share is relative to that
        // mode's own runs.
        if (CAPPED.equals(s.outcome())) m.capped.incrementAndGet();
    }

    /** A finished search whose result was no longer wanted. */
    public static void stale() {
        STALE.incrementAndGet();
    }

    /** A submitted search dropped without solving. */
    public static void skipped() {
        SKIPPED.incrementAndGet();
        IN_FLIGHT.decrementAndGet();
    }

    /** Fold this tick's tallies into the averages; the first call seeds them. */
    public static void roll() {
        // getAndSet(0) takes and clears each tally in one step, so an increment racing with roll
        // lands in this tick or the next, never lost. The six counters are drained one at a time,
        // so one search's solve and its nanos can fall in different ticks.
        long submits = SUBMITS.getAndSet(0);
        long solves = SOLVES.getAndSet(0);
        long stale = STALE.getAndSet(0);
        long skipped = SKIPPED.getAndSet(0);
        long nodes = NODES.getAndSet(0);
        long nanos = NANOS.getAndSet(0);
        // Seeding from the first tick avoids a slow climb from zero. With RATE 0.025, a step
        // change needs about 40 ticks (2 s) to cover roughly 63% of the gap.
        if (!primed) {
            emaSubmits = submits;
            emaSolves = solves;
            emaStale = stale;
            emaSkipped = skipped;
            emaNodes = nodes;
            emaNanos = nanos;
            primed = true;
            return;
        }
        // For example, ema 4 with a tick tally of 8 gives 4 + 4 * 0.025 = 4.1.
        emaSubmits += (submits - emaSubmits) * RATE;
        emaSolves += (solves - emaSolves) * RATE;
        emaStale += (stale - emaStale) * RATE;
        emaSkipped += (skipped - emaSkipped) * RATE;
        emaNodes += (nodes - emaNodes) * RATE;
        emaNanos += (nanos - emaNanos) * RATE;
    }

    /**
     * Written only by roll() and reset(). Unlike the feed counters, these are plain fields.
     */
    private static double emaSubmits, emaSolves, emaStale, emaSkipped, emaNodes, emaNanos;
    private static boolean primed;

    public static double solvesPerSecond() {
        return emaSolves * TICKS_PER_SECOND;
    }

    public static double submitsPerSecond() {
        return emaSubmits * TICKS_PER_SECOND;
    }

    public static double stalePerSecond() {
        return emaStale * TICKS_PER_SECOND;
    }

    public static double skippedPerSecond() {
        return emaSkipped * TICKS_PER_SECOND;
    }

    /** Mean nodes expanded per solved search. */
    public static double nodesPerSolve() {
        // This is a ratio of two averages, not an average of per-search ratios. For example,
        // emaNodes 1200 over emaSolves 3 gives 400.
        return emaSolves <= 0 ? 0.0 : emaNodes / emaSolves;
    }

    /** Mean pool time per solved search, in milliseconds. */
    public static double millisPerSolve() {
        // For example, emaNanos 6,000,000 over emaSolves 3 gives 2,000,000 ns, which is 2 ms.
        return emaSolves <= 0 ? 0.0 : emaNanos / emaSolves / NANOS_PER_MILLI;
    }

    /**
     * Mean search-pool load: search microseconds spent per second, as a
     * fraction of what {@code workers} threads could supply.
     */
    public static double workerLoad(int workers) {
        // Zero or negative workers yields 0 instead of dividing by zero.
        if (workers <= 0) return 0.0;
        // nanos per tick times ticks per second, in microseconds.
        double microsPerSecond = emaNanos * TICKS_PER_SECOND / 1_000.0;
        // For example, 25,000,000 ns per tick is 500,000 us/s. Two workers supply 2,000,000 us/s,
        // so the load is 0.25.
        return microsPerSecond / (workers * MICROS_PER_SECOND);
    }

    /** Searches submitted but not yet solved or skipped. */
    public static int inFlight() {
        return IN_FLIGHT.get();
    }

    /** The debug-display "outcomes" line: the tally by outcome, as percent shares. */
    public static String outcomeLine() {
        long total = 0;
        // Lifetime totals, not averages. Shares are rounded and read while feeds may still run, so
        // they need not add up to 100. Order follows map iteration and is not sorted.
        for (AtomicLong n : OUTCOMES.values()) total += n.get();
        if (total == 0) return "outcomes  none yet";
        StringBuilder out = new StringBuilder("outcomes ");
        for (var e : OUTCOMES.entrySet()) {
            out.append(String.format(Locale.ROOT, " %s %.0f%%", e.getKey(),
                    100.0 * e.getValue().get() / total));
        }
        return out.toString();
    }

    /**
     * The breakdown lines behind {@link #outcomeLine}: per outcome, how many
     * searches ended that way, their mean node count and distances, the goal
     * standable and goal pocket shares, the mean heuristic ratio and malus per
     * block; then one line with each search mode's share and capped share.
     */
    public static List<String> detailLines() {
        List<String> out = new ArrayList<>();
        for (var e : DETAIL.entrySet()) {
            OutcomeStat d = e.getValue();
            long n = d.n.get();
            // Guards the divisions below when a stat entry is seen before its first count.
            if (n == 0) continue;
            // "?" when no sample carried the value.
            String h = d.hRatioN.get() == 0 ? "hx?"
                    : String.format(Locale.ROOT, "hx%.2f", d.hRatio.sum() / d.hRatioN.get());
            String malus = d.malusN.get() == 0 ? "+? malus/blk"
                    : String.format(Locale.ROOT, "+%.2f malus/blk",
                            d.malus.sum() / d.malusN.get());
            long known = d.standableYes.get() + d.standableNo.get();
            String standable = known == 0 ? "goal standable ?"
                    : String.format(Locale.ROOT, "goal standable %.0f%% of %d", 100.0 * d.standableYes.get() / known, known);
            long probed = d.pocketClosed.get() + d.pocketOpen.get();
            // The average pocket size uses integer division. For example, 3 closed pockets summing
            // 100 nodes show as 33.
            String pocket = probed == 0 ? "goal pocket ?"
                    : d.pocketClosed.get() == 0
                    ? String.format(Locale.ROOT, "goal pocket closed 0%% of %d", probed)
                    : String.format(Locale.ROOT, "goal pocket closed %.0f%% of %d (avg %d nodes)",
                            100.0 * d.pocketClosed.get() / probed, probed, d.pocketNodes.get() / d.pocketClosed.get());
            out.add(String.format(Locale.ROOT,
                    "nav  %-9s n=%d | %.0f nodes | goal %.0f blk | ball %.0f blk | closest %.0f blk (xz %.0f, y %.0f) | %s | %s | %s | %s",
                    e.getKey(), n, (double) d.nodes.get() / n, d.goalDistance.sum() / n,
                    d.ball.sum() / n, d.closest.sum() / n,
                    d.closestXz.sum() / n, d.closestY.sum() / n, standable, pocket, h, malus));
        }
        long total = 0;
        for (ModeStat m : MODES.values()) total += m.n.get();
        if (total > 0) {
            StringBuilder modes = new StringBuilder("nav  modes    ");
            for (var e : MODES.entrySet()) {
                long n = e.getValue().n.get();
                if (n == 0) continue;
                // The first percentage is this mode's share of all searches. The capped percentage
                // is relative to this mode's own count.
                modes.append(String.format(Locale.ROOT, " %s %.0f%% (capped %.0f%%)",
                        e.getKey(), 100.0 * n / total, 100.0 * e.getValue().capped.get() / n));
            }
            out.add(modes.toString());
        }
        return out;
    }

    /** The debug-display "nav" line. */
    public static String line(int workers, int queued) {
        return String.format(Locale.ROOT,
                "nav  solves %.1f/s | submits %.1f/s | stale %.1f/s | skipped %.1f/s | %.0f nodes | %.2f ms/solve | workers %.0f%% of %d | queue %d | in flight %d",
                solvesPerSecond(), submitsPerSecond(), stalePerSecond(), skippedPerSecond(), nodesPerSolve(),
                millisPerSolve(), 100.0 * workerLoad(workers), workers, queued, inFlight());
    }

    /** Test hook. */
    static void reset() {
        // Also clears primed, so the next roll() seeds the averages afresh. None of these clears
        // is atomic with feeds running at the same time.
        SUBMITS.set(0);
        SOLVES.set(0);
        STALE.set(0);
        SKIPPED.set(0);
        NODES.set(0);
        NANOS.set(0);
        IN_FLIGHT.set(0);
        OUTCOMES.clear();
        DETAIL.clear();
        MODES.clear();
        emaSubmits = emaSolves = emaStale = emaSkipped = emaNodes = emaNanos = 0;
        primed = false;
    }
}
