/*
 * Gathers pathfinding and route-following statistics from any thread and turns them into report
 * lines. Each roll() call drains the request and follow counters, adds them to running totals and
 * folds them into per-tick exponential averages. The rate getters, line() and followLine() read
 * those averages and totals. The per-outcome and per-goal-mode tables filled by searched() are
 * never drained by roll(), so they accumulate until reset(). The in-flight count rises with
 * submitted() and falls with solved() or skipped(), so each submission needs one of those two
 * answers to stay balanced.
 */
package net.lannefen.liberanimalium.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;

/**
 * Navigation counters for the stats report. The counters may be bumped from any thread; each call to
 * {@link #roll()} closes one tick's window and folds it into exponentially weighted per-tick rates.
 */
public final class NavStats {
    private NavStats() {}

    /**
     * Weight of the newest window in each average: each roll moves an average 2.5% of the way
     * toward the window's count. Example: an average of 2 solves and a window of 3 give 2 + (3 −
     * 2) × 0.025 = 2.025 per tick.
     */
    private static final double RATE = 0.025;
    /**
     * Turns per-tick averages into per-second rates, which holds only if roll() runs once per tick
     * at 20 ticks a second; 2.025 per tick reads as 40.5/s.
     */
    private static final double TICKS_PER_SECOND = 20.0;

    public static final int POCKET_PROBE_NODES = 256;
    /** {@code Search.goalPocket} sentinels: not probed, and not closed off. Zero or more is a closed pocket's size. */
    public static final int POCKET_UNKNOWN = -2, POCKET_OPEN = -1;

    private static final double NANOS_PER_MILLI = 1_000_000.0;
    private static final double MICROS_PER_SECOND = 1_000_000.0;

    /**
     * searched() leaves a field out of its sums when goalStandable is null, when hRatio or
     * malusPerBlock is NaN, or when goalPocket is neither POCKET_OPEN nor zero or more.
     */
    public record Search(int nodes, String outcome, String goalMode, float goalDistance, float ball, float closest,
                         float closestXz, float closestY, Boolean goalStandable, int goalPocket,
                         float hRatio, float malusPerBlock) {}

    private static final AtomicLong SUBMITS = new AtomicLong();
    private static final AtomicLong SOLVES = new AtomicLong();
    private static final AtomicLong STALE = new AtomicLong();
    private static final AtomicLong SKIPPED = new AtomicLong();
    private static final AtomicLong NODES = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();
    /**
     * Search count per outcome name, read by outcomeLine(); roll() does not drain it.
     */
    private static final Map<String, AtomicLong> OUTCOMES = new ConcurrentHashMap<>();
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    private static final LongAdder FOLLOW_CALLS = new LongAdder();
    private static final LongAdder FOLLOW_SCANNED = new LongAdder();
    private static final LongAdder FOLLOW_REMAINING = new LongAdder();
    private static final LongAdder BLOCKED_TESTS = new LongAdder();
    /**
     * Follow totals since start, written only by roll(); reset() leaves these and their averages
     * untouched.
     */
    private static long followCallsAll, followScannedAll, followRemainingAll, blockedTestsAll;
    private static double emaFollowCalls, emaBlocked;

    /** Running sums per search outcome, averaged in {@link #detailLines()}. */
    private static final class OutcomeStat {
        final AtomicLong n = new AtomicLong();
        final AtomicLong nodes = new AtomicLong();
        final DoubleAdder goalDistance = new DoubleAdder();
        final DoubleAdder ball = new DoubleAdder();
        final DoubleAdder closest = new DoubleAdder();
        final DoubleAdder closestXz = new DoubleAdder(), closestY = new DoubleAdder();
        final AtomicLong standableYes = new AtomicLong(), standableNo = new AtomicLong();
        final AtomicLong pocketClosed = new AtomicLong(), pocketOpen = new AtomicLong();
        /**
         * Sum of closed pocket sizes, divided by pocketClosed for the average shown.
         */
        final AtomicLong pocketNodes = new AtomicLong();
        final DoubleAdder hRatio = new DoubleAdder();
        /**
         * Separate count for the hRatio sum, because NaN ratios are left out and n would overstate
         * the divisor; malusN does the same for malus.
         */
        final AtomicLong hRatioN = new AtomicLong();
        final DoubleAdder malus = new DoubleAdder();
        final AtomicLong malusN = new AtomicLong();
    }

    /** Searches per goal mode, and how many of them hit the node cap. */
    private static final class ModeStat {
        final AtomicLong n = new AtomicLong();
        final AtomicLong capped = new AtomicLong();
    }

    private static final Map<String, OutcomeStat> DETAIL = new ConcurrentHashMap<>();
    private static final Map<String, ModeStat> MODES = new ConcurrentHashMap<>();
    /**
     * Outcome name that marks a search stopped by the node cap; it is counted per goal mode as
     * capped.
     */
    private static final String CAPPED = "NODE_CAP";

    private static double emaSubmits, emaSolves, emaStale, emaSkipped, emaNodes, emaNanos;
    /**
     * False until the first roll() after start or reset(). That roll copies the window's counts
     * straight into the averages instead of blending them, so the averages don't climb slowly up
     * from zero.
     */
    private static boolean primed;

    /** A request handed to a worker: in flight until {@code solved} or {@code skipped} answers it. */
    public static void submitted() {
        SUBMITS.incrementAndGet();
        IN_FLIGHT.incrementAndGet();
    }

    public static void solved(long nanos) {
        SOLVES.incrementAndGet();
        NANOS.addAndGet(nanos);
        // Balances the increment in submitted(); stale() has no such decrement.
        IN_FLIGHT.decrementAndGet();
    }

    public static void searched(Search s) {
        NODES.addAndGet(s.nodes());
        // computeIfAbsent creates a counter the first time an outcome name appears, so new
        // outcomes need no registration.
        OUTCOMES.computeIfAbsent(s.outcome(), k -> new AtomicLong()).incrementAndGet();

        OutcomeStat d = DETAIL.computeIfAbsent(s.outcome(), k -> new OutcomeStat());
        d.n.incrementAndGet();
        d.nodes.addAndGet(s.nodes());
        d.goalDistance.add(s.goalDistance());
        d.ball.add(s.ball());
        d.closest.add(s.closest());
        d.closestXz.add(s.closestXz());
        d.closestY.add(s.closestY());
        // Null means standability was not checked, and such a search counts toward neither share.
        if (s.goalStandable() != null) (s.goalStandable() ? d.standableYes : d.standableNo).incrementAndGet();
        // POCKET_UNKNOWN (−2) falls through both branches and counts nowhere. A closed pocket of
        // size 0 counts as closed and adds nothing to the node sum.
        if (s.goalPocket() == POCKET_OPEN) d.pocketOpen.incrementAndGet();
        else if (s.goalPocket() >= 0) { d.pocketClosed.incrementAndGet(); d.pocketNodes.addAndGet(s.goalPocket()); }
        if (!Float.isNaN(s.hRatio())) { d.hRatio.add(s.hRatio()); d.hRatioN.incrementAndGet(); }
        if (!Float.isNaN(s.malusPerBlock())) { d.malus.add(s.malusPerBlock()); d.malusN.incrementAndGet(); }

        ModeStat m = MODES.computeIfAbsent(s.goalMode(), k -> new ModeStat());
        m.n.incrementAndGet();
        if (CAPPED.equals(s.outcome())) m.capped.incrementAndGet();
    }

    public static void stale() {
        STALE.incrementAndGet();
    }

    public static void skipped() {
        SKIPPED.incrementAndGet();
        IN_FLIGHT.decrementAndGet();
    }

    /** One route-following scan: how many nodes it visited and how many were left on the route. */
    public static void followed(int scanned, int remaining) {
        FOLLOW_CALLS.increment();
        FOLLOW_SCANNED.add(scanned);
        FOLLOW_REMAINING.add(remaining);
    }

    /** One walkability box test. */
    public static void blockedTested() {
        BLOCKED_TESTS.increment();
    }

    /** Nodes each scan visits against nodes left to walk, since the follower started: how much it skips. */
    public static String followLine() {
        // Reads totals that only roll() updates, so scans made before the first roll() still
        // report none.
        if (followCallsAll == 0) return "follow   no route followed yet";
        // Whole-run averages taken from the totals, not from the per-tick averages.
        double scanned = (double) followScannedAll / followCallsAll;
        double left = (double) followRemainingAll / followCallsAll;
        // The 1e-9 floor keeps the ratio finite when scans visited no nodes. Example: 4 scanned of
        // 20 left shows 5.0x.
        return String.format(Locale.ROOT,
            "follow   %.2f nodes scanned of %.2f left per scan (%.1fx), %.0f scans/s, %.0f box tests/s | %d scans, %d box tests so far",
            scanned, left, left / Math.max(scanned, 1e-9),
            emaFollowCalls * TICKS_PER_SECOND, emaBlocked * TICKS_PER_SECOND,
            followCallsAll, blockedTestsAll);
    }

    /** Closes one window: drains the counters into running totals and exponential averages; the first
     *  call seeds the averages with the window's values. */
    public static void roll() {
        // Takes this window's follow counts and zeroes them for the next window.
        long follow = FOLLOW_CALLS.sumThenReset(), scanned = FOLLOW_SCANNED.sumThenReset(),
            left = FOLLOW_REMAINING.sumThenReset(), blocked = BLOCKED_TESTS.sumThenReset();
        followCallsAll += follow;
        followScannedAll += scanned;
        followRemainingAll += left;
        blockedTestsAll += blocked;
        // primed is set only in the block below, so on the very first call this is still false and
        // the follow averages are seeded in the same call as the request averages.
        if (primed) {
            emaFollowCalls += (follow - emaFollowCalls) * RATE;
            emaBlocked += (blocked - emaBlocked) * RATE;
        } else {
            emaFollowCalls = follow;
            emaBlocked = blocked;
        }

        // getAndSet(0) takes and clears each window count in one step.
        long submits = SUBMITS.getAndSet(0);
        long solves = SOLVES.getAndSet(0);
        long stale = STALE.getAndSet(0);
        long skipped = SKIPPED.getAndSet(0);
        long nodes = NODES.getAndSet(0);
        long nanos = NANOS.getAndSet(0);
        if (!primed) {
            emaSubmits = submits;
            emaSolves = solves;
            emaStale = stale;
            emaSkipped = skipped;
            emaNodes = nodes;
            emaNanos = nanos;
            primed = true;
            // Returning here skips the blend on the seeding call.
            return;
        }
        emaSubmits += (submits - emaSubmits) * RATE;
        emaSolves += (solves - emaSolves) * RATE;
        emaStale += (stale - emaStale) * RATE;
        emaSkipped += (skipped - emaSkipped) * RATE;
        emaNodes += (nodes - emaNodes) * RATE;
        emaNanos += (nanos - emaNanos) * RATE;
    }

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

    public static double nodesPerSolve() {
        // The two averages come from separate streams: nodes from searched() and solves from
        // solved(). A zero or negative solve average gives 0 instead of a division by zero.
        return emaSolves <= 0 ? 0.0 : emaNodes / emaSolves;
    }

    public static double millisPerSolve() {
        // Example: emaNanos of 5,000,000 per tick and emaSolves of 2 give 2,500,000 ns, which is
        // 2.5 ms per solve.
        return emaSolves <= 0 ? 0.0 : emaNanos / emaSolves / NANOS_PER_MILLI;
    }

    /** Fraction of the workers' time spent solving: summed solve time against one second of wall clock per
     *  worker. */
    public static double workerLoad(int maxWorkers) {
        // A zero or negative worker count returns 0 instead of dividing by zero.
        if (maxWorkers <= 0) return 0.0;
        // Nanoseconds per tick times 20 gives nanoseconds per second, and dividing by 1000 gives
        // microseconds. Example: 25,000,000 ns per tick is 500,000 µs/s, so with 2 workers the
        // load is 500,000 / 2,000,000 = 0.25.
        double microsPerSecond = emaNanos * TICKS_PER_SECOND / 1000.0;
        return microsPerSecond / (maxWorkers * MICROS_PER_SECOND);
    }

    /** Solves requested and not yet answered. */
    public static int inFlight() {
        return IN_FLIGHT.get();
    }

    /** Share of each search outcome so far. */
    public static String outcomeLine() {
        long total = 0;
        // The total is summed before the loop, so counts bumped in between can shift the shares
        // slightly. Rounded shares need not add to 100, and ConcurrentHashMap iteration has no set
        // order.
        for (AtomicLong n : OUTCOMES.values()) total += n.get();
        if (total == 0) return "outcomes  none yet";
        StringBuilder out = new StringBuilder("outcomes ");
        for (var e : OUTCOMES.entrySet())
            out.append(String.format(Locale.ROOT, " %s %.0f%%", e.getKey(), 100.0 * e.getValue().get() / total));
        return out.toString();
    }

    /** One line per outcome seen so far, then the goal mode mix. Outcomes with no searches are skipped. */
    public static List<String> detailLines() {
        List<String> out = new ArrayList<>();
        for (var e : DETAIL.entrySet()) {
            OutcomeStat d = e.getValue();
            long n = d.n.get();
            // Guards the divisions by n in the line below.
            if (n == 0) continue;
            String h = d.hRatioN.get() == 0 ? "hx?"
                : String.format(Locale.ROOT, "hx%.2f", d.hRatio.sum() / d.hRatioN.get());
            String malus = d.malusN.get() == 0 ? "+? malus/blk"
                : String.format(Locale.ROOT, "+%.2f malus/blk", d.malus.sum() / d.malusN.get());
            long known = d.standableYes.get() + d.standableNo.get();
            String standable = known == 0 ? "goal standable ?"
                : String.format(Locale.ROOT, "goal standable %.0f%% of %d", 100.0 * d.standableYes.get() / known, known);
            long probed = d.pocketClosed.get() + d.pocketOpen.get();
            String pocket;
            // Three cases: nothing probed; no closed pockets, where the average would divide by
            // zero; or an integer-division average of closed sizes. Example: 3 closed of 4 probed
            // with 150 nodes shows 75% of 4 (avg 50 nodes).
            if (probed == 0) pocket = "goal pocket ?";
            else if (d.pocketClosed.get() == 0) pocket = String.format(Locale.ROOT, "goal pocket closed 0%% of %d", probed);
            else pocket = String.format(Locale.ROOT, "goal pocket closed %.0f%% of %d (avg %d nodes)",
                100.0 * d.pocketClosed.get() / probed, probed, d.pocketNodes.get() / d.pocketClosed.get());
            out.add(String.format(Locale.ROOT,
                "nav  %-9s n=%d | %.0f nodes | goal %.0f blk | ball %.0f blk | closest %.0f blk (xz %.0f, y %.0f) | %s | %s | %s | %s",
                e.getKey(), n, (double) d.nodes.get() / n,
                d.goalDistance.sum() / n, d.ball.sum() / n,
                d.closest.sum() / n, d.closestXz.sum() / n, d.closestY.sum() / n,
                standable, pocket, h, malus));
        }
        long total = 0;
        for (ModeStat m : MODES.values()) total += m.n.get();
        if (total > 0) {
            StringBuilder modes = new StringBuilder("nav  modes    ");
            for (var e : MODES.entrySet()) {
                long n = e.getValue().n.get();
                if (n == 0) continue;
                // The capped share is taken within the mode, not over all searches: 5 capped of 20
                // in a mode shows capped 25%.
                modes.append(String.format(Locale.ROOT, " %s %.0f%% (capped %.0f%%)",
                    e.getKey(), 100.0 * n / total, 100.0 * e.getValue().capped.get() / n));
            }
            out.add(modes.toString());
        }
        return out;
    }

    public static String line(int workers, int queued) {
        // The caller supplies the worker count and queue length; the rest comes from the averages
        // and the in-flight count.
        return String.format(Locale.ROOT,
            "nav  solves %.1f/s | submits %.1f/s | stale %.1f/s | skipped %.1f/s | %.0f nodes | %.2f ms/solve | workers %.0f%% of %d | queue %d | in flight %d",
            solvesPerSecond(), submitsPerSecond(), stalePerSecond(),
            skippedPerSecond(), nodesPerSolve(), millisPerSolve(),
            100.0 * workerLoad(workers), workers, queued,
            inFlight());
    }

    /** Clears the request counters, outcome tables and request rates. */
    static void reset() {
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
        // With primed false, the next roll() reseeds every average from its window, including the
        // follow averages that this method does not zero.
        primed = false;
    }
}
