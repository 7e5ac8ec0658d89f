package net.lannefen.liberanimalium.fauna.move;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.util.NavStats;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Best-first (A*) pathfinder over a {@link NavNode} graph grown on demand by a
 * {@link NeighborSource}. Each search state carries a motion mode; same-mode
 * edges and mode transitions are priced per mode, and a search that does not
 * reach the goal returns the closest node it found together with a
 * {@link NavPath.Outcome} saying why it stopped.
 */
public final class NavSolver {

    private NavSolver() {}

    /**
     * Grows the node graph on demand. The solver reads only what is here.
     */
    public interface NeighborSource {

        /** The creature's own node in its current mode, or {@code null} when none is available. */
        @Nullable
        NavNode start();

        /** The same-mode neighbours of {@code node}, each with its extra cost. */
        List<Neighbor> sameModeNeighbors(NavNode node);

        /**
         * The destination of one mode change from {@code node}.
         *
         * @return the destination node, or {@code null} when no destination exists
         */
        @Nullable
        NavNode transitionTarget(NavNode node, ModeTransition transition);

        /**
         * Every destination for one mode change; by default the single
         * {@link #transitionTarget}, if there is one.
         */
        default List<NavNode> transitionTargets(NavNode node, ModeTransition transition) {
            NavNode target = transitionTarget(node, transition);
            // An empty list means the transition is not offered from this node.
            return target == null ? List.of() : List.of(target);
        }

        /** Extra arrival tolerance passed to {@link MoveTuning#accuracy}; 0 by default. */
        default int arrivalCells() {
            return 0;
        }

        /** Whether expansion was stopped by this source's exploration horizon. */
        default boolean reachedHorizon() {
            return false;
        }

        /** Whether the goal block can be stood on, or {@code null} when unknown. Diagnostics only. */
        @Nullable
        default Boolean goalStandable(BlockPos goal, int accuracy) {
            return null;
        }

        /**
         * The size of the goal's pocket explored within {@code budget} nodes, or
         * -2 when unknown. Diagnostics only.
         */
        default int goalPocket(BlockPos goal, int accuracy, int budget) {
            return -2;
        }

        /**
         * Whether the straight segment between two nodes is clear; used to prune
         * the solved path and to join an air leg to its landing column.
         */
        default boolean segmentClear(NavNode from, NavNode to) {
            // With the default of false, the solved path is never pruned and an air leg that stops
            // short of its column is not joined.
            return false;
        }

        /** The source's vertical band, used when pricing transition travel; 0 by default. */
        default int band() {
            return 0;
        }

        /**
         * The AIR node above a landing site toward {@code goal} for an airborne
         * start, or {@code null} when there is none.
         */
        @Nullable
        default NavNode landingColumn(NavNode from, BlockPos goal) {
            return null;
        }
    }

    /**
     * Extra cost for entering a node, added to the cost of same-mode edges.
     */
    @FunctionalInterface
    public interface DangerField {

        /**
         * Adds no cost, so the plain solve overloads price edges by distance, malus and mode
         * alone.
         */
        DangerField NONE = node -> 0.0F;

        /** The cost malus at one node. */
        float malusAt(NavNode node);
    }

    /**
     * One same-mode edge out of a node, pre-priced by the source.
     *
     * @param to        the destination node
     * @param costMalus extra cost on top of the traversed distance
     * @param low       the destination lies low; its edge is priced at least at
     *                  the low-air factor
     */
    public record Neighbor(NavNode to, float costMalus, boolean low) {

        public Neighbor(NavNode to, float costMalus) {
            this(to, costMalus, false);
        }
    }

    /**
     * Solve a path to {@code goal}, arriving on the ground.
     *
     * @param modeCost cost factor per move mode; modes that are absent or not
     *                 finite are excluded from the search
     * @param maxRange nodes at this distance from the start are not expanded
     */
    @Nullable
    public static NavPath solve(NeighborSource source, BlockPos goal,
            Map<MoveMode, Float> modeCost, float maxRange) {
        return solve(source, goal, MoveMode.GROUND, modeCost, maxRange);
    }

    /**
     * Solve a path to {@code goal}, arriving in {@code goalMode}.
     */
    @Nullable
    public static NavPath solve(NeighborSource source, BlockPos goal, MoveMode goalMode,
            Map<MoveMode, Float> modeCost, float maxRange) {
        return solve(source, goal, goalMode, modeCost, maxRange, DangerField.NONE);
    }

    /**
     * Solve a path with an extra danger cost per node. Returns {@code null} when
     * the source has no start node or no mode has a finite cost.
     */
    public static NavPath solve(NeighborSource source, BlockPos goal, MoveMode goalMode,
            Map<MoveMode, Float> modeCost, float maxRange, DangerField danger) {
        NavNode start = source.start();
        if (start == null) return null;
        Prices prices = Prices.of(modeCost);
        if (prices == null) return null;

        int arrival = MoveTuning.accuracy(goalMode, source.arrivalCells());
        Tally tally = new Tally();
        Pass pass = null;
        // Walk-first applies only to ground-to-ground trips where another mode is also active.
        if (start.mode() == MoveMode.GROUND && goalMode == MoveMode.GROUND && prices.mixed()) {
            pass = walkFirst(source, start, goal, prices, maxRange, danger, arrival, tally);
        } else if (start.mode() == MoveMode.AIR && goalMode == MoveMode.GROUND) {
            pass = viaColumn(source, start, goal, prices, maxRange, danger, arrival, tally);
        }
        // Otherwise, or when the special shape did not apply, one search over
        // every active mode.
        if (pass == null) {
            // Also runs when viaColumn returned null.
            pass = search(source, start, goal, goalMode, prices, maxRange, danger, arrival,
                    Float.POSITIVE_INFINITY, null, false, tally);
        }

        report(tally, pass, goalMode, start, goal, prices, source, arrival);
        // Pruning runs on partial paths too, not only on reached ones.
        return ribbon(pass.path(), source);
    }

    /**
     * A ground-to-ground trip with more than one active mode: search walking
     * only first, then a mixed search bounded by the walking cost. When walking
     * fails with the space exhausted, its closed set is passed to the mixed
     * search as the sealed set for the estimate.
     */
    private static Pass walkFirst(NeighborSource source, NavNode start, BlockPos goal,
            Prices prices, float maxRange, DangerField danger, int arrival, Tally tally) {
        Pass walk = search(source, start, goal, MoveMode.GROUND, prices.only(MoveMode.GROUND),
                maxRange, danger, arrival, Float.POSITIVE_INFINITY, null, true, tally);
        if (walk.reached()) {
            Pass mixed = search(source, start, goal, MoveMode.GROUND, prices, maxRange,
                    danger, arrival, walk.cost(), null, false, tally);
            // Mixed wins only when it reaches the goal and costs strictly less. A tie keeps the
            // walking path.
            return mixed.reached() && mixed.cost() < walk.cost() ? mixed : walk;
        }

        // Only an EXHAUSTED walk proves that its closed set is all the ground reachable by
        // walking. After a cap or horizon stop the set is incomplete, so nothing is sealed.
        Set<NavNode> sealed = walk.path().outcome() == NavPath.Outcome.EXHAUSTED
                ? walk.closed() : null;
        Pass mixed = search(source, start, goal, MoveMode.GROUND, prices, maxRange, danger,
                arrival, Float.POSITIVE_INFINITY, sealed, false, tally);
        if (mixed.reached()) return mixed;
        // Both plans are partial. Compare their cost so far plus the estimated
        // remainder, not their current prefixes alone.
        float walkTotal = walk.cost()
                + prices.estimate(walk.end(), goal, MoveMode.GROUND, null);
        float mixedTotal = mixed.cost()
                + prices.estimate(mixed.end(), goal, MoveMode.GROUND, null);
        return mixedTotal < walkTotal ? mixed : walk;
    }

    /**
     * An airborne start bound for the ground, when flying is cheaper than
     * walking: fly to the source's landing column, then land on a site within
     * arrival distance of the goal. Returns {@code null} when this shape does
     * not apply or does not succeed.
     */
    @Nullable
    private static Pass viaColumn(NeighborSource source, NavNode start, BlockPos goal,
            Prices prices, float maxRange, DangerField danger, int arrival, Tally tally) {
        if (!prices.active(MoveMode.AIR) || !prices.active(MoveMode.GROUND)) return null;
        float factor = prices.factor(MoveMode.AIR);
        // The column shape is tried only when flying is strictly cheaper per block than walking.
        // Otherwise solve falls back to one full search.
        if (factor >= prices.factor(MoveMode.GROUND)) return null;

        NavNode top = source.landingColumn(start, goal);
        if (top == null) return null;
        Pass air = search(source, start, top.pos(), MoveMode.AIR, prices.only(MoveMode.AIR),
                maxRange, danger, MoveTuning.accuracy(MoveMode.AIR, source.arrivalCells()),
                Float.POSITIVE_INFINITY, null, false, tally);
        if (!air.reached()) return null;

        List<NavPath.Step> steps = new ArrayList<>(air.path().steps());
        float cost = air.cost();
        NavNode over = air.end();
        // The air pass stops within air accuracy of the column top, not at it. The remaining leg
        // is added as a straight segment, priced at the air rate, and only when the source says
        // the segment is clear.
        if (!over.equals(top)) {
            if (!source.segmentClear(over, top)) return null;
            steps.add(new NavPath.Step(top, null));
            cost += dist(over, top) * prices.factor(MoveMode.AIR);
        }

        // The first LAND target in the source's order that is on the ground and within arrival of
        // the goal is taken. If none qualifies, the whole shape is given up.
        for (NavNode site : source.transitionTargets(top, ModeTransition.LAND)) {
            if (site.mode() != MoveMode.GROUND || manhattan(site, goal) > arrival) continue;
            steps.add(new NavPath.Step(site, ModeTransition.LAND));
            cost += MoveTuning.transitionCost(ModeTransition.LAND)
                    + prices.travel(ModeTransition.LAND, dist(top, site), site.mode(),
                            source.band());
            return new Pass(new NavPath(List.copyOf(steps), NavPath.Outcome.REACHED,
                    air.path().reach()), site, cost, null);
        }
        return null;
    }

    /**
     * One A* expansion from {@code start}.
     *
     * @param bound      stop once the cheapest open entry's f exceeds this
     * @param sealed     nodes whose estimate may not continue by walking, or
     *                   {@code null}
     * @param keepClosed whether to return the set of closed nodes
     */
    private static Pass search(NeighborSource source, NavNode start, BlockPos goal,
            MoveMode goalMode, Prices prices, float maxRange, DangerField danger, int arrival,
            float bound, @Nullable Set<NavNode> sealed, boolean keepClosed, Tally tally) {
        Map<NavNode, State> states = new HashMap<>();
        PriorityQueue<Entry> open = new PriorityQueue<>();

        State s0 = new State();
        s0.g = 0;
        s0.walked = 0;
        s0.f = prices.estimate(start, goal, goalMode, sealed);
        states.put(start, s0);
        open.add(new Entry(start, s0.f, straightLine(start, goal)));

        Progress progress = new Progress(start);
        // The start counts as a partial end only when it is already in the goal mode.
        NavNode bestInMode = start.mode() == goalMode ? start : null;
        NavNode reached = null;
        int visited = 0;
        boolean cappedNodes = false;
        float reach = 0;
        int band = source.band();
        float maxWalked = MoveTuning.detourAllowance(maxRange);

        while (!open.isEmpty()) {
            // The node cap counts pops.
            if (++visited >= MoveTuning.NODE_CAP) {
                cappedNodes = true;
                break;
            }
            Entry entry = open.poll();
            State cs = states.get(entry.node());
            // Lazy deletion: a node may sit in the queue several times, and only the entry whose f
            // still matches its state's f is live. Entries for closed nodes, or for nodes since
            // lowered by a cheaper relaxation, are dropped here.
            if (cs == null || cs.closed || entry.f() > cs.f) continue;
            // This runs only after the stale check, so the bound is compared with a live f.
            // Because f is g plus the estimate, nothing left in the queue can finish under the
            // bound once this holds. walkFirst relies on that to cut the mixed search at the
            // walking cost.
            if (cs.f > bound) break;
            cs.closed = true;

            NavNode node = entry.node();
            // Reach is measured on polled nodes only, not on every node relaxed.
            reach = Math.max(reach, dist(node, start));
            // The goal is tested when a node is polled, not when it is relaxed. The pass therefore
            // stops at the cheapest arrival under the estimate.
            if (node.mode() == goalMode && manhattan(node, goal) <= arrival) {
                reached = node;
                break;
            }
            // Nodes at or past maxRange can still count as arrival but are not expanded.
            if (dist(node, start) >= maxRange) continue;

            // Same-mode neighbours: distance plus malus plus danger, times the mode factor.
            for (Neighbor nb : source.sameModeNeighbors(node)) {
                if (!prices.active(nb.to().mode())) continue;
                float d = dist(node, nb.to());
                float c = nb.costMalus();
                float m = danger.malusAt(nb.to());
                // Example: distance 1, malus 0.5, danger 0, factor 2 gives a step cost of 3. A low
                // neighbour uses max(factor, lowAir) in place of the factor.
                float step = (d + c + m) * prices.edge(nb);
                tally.edgeDist += d;
                tally.edgeMalus += c + m;
                relax(node, nb.to(), cs, step, d, null, states, open, goal, goalMode,
                        prices, sealed, maxWalked, progress);
                // A node counts only if it holds a state. Neighbours the walked cap rejected
                // before ever getting a state are skipped.
                if (nb.to().mode() == goalMode && states.containsKey(nb.to())
                        && closer(nb.to(), bestInMode, goal)) {
                    bestInMode = nb.to();
                }
            }

            // Mode transitions: a fixed transition cost plus the travel it carries.
            for (ModeTransition transition : transitionsFrom(node.mode())) {
                if (!prices.active(transition.destination())) continue;
                for (NavNode target : source.transitionTargets(node, transition)) {
                    if (!prices.active(target.mode())) continue;
                    // The transition's own distance also counts toward the walked allowance,
                    // passed as walkedInc.
                    float travel = prices.travel(transition, dist(node, target), target.mode(), band);
                    relax(node, target, cs,
                            MoveTuning.transitionCost(transition) + travel,
                            dist(node, target), transition, states, open, goal, goalMode,
                            prices, sealed, maxWalked, progress);
                    if (target.mode() == goalMode && states.containsKey(target)
                            && closer(target, bestInMode, goal)) {
                        bestInMode = target;
                    }
                }
            }
        }

        tally.visited += visited;
        tally.reach = Math.max(tally.reach, reach);
        NavNode end;
        NavPath.Outcome outcome;
        if (reached != null) {
            end = reached;
            outcome = NavPath.Outcome.REACHED;
        } else {
            // Not reached: end at the closest goal-mode node, else the closest node overall.
            end = bestInMode != null ? bestInMode : progress.best;
            // Priority when several stops apply: node cap, then walked cap, then the source's
            // horizon, else exhaustion.
            outcome = why(cappedNodes, progress, source);
        }
        Set<NavNode> closed = null;
        if (keepClosed) {
            closed = new HashSet<>();
            for (Map.Entry<NavNode, State> e : states.entrySet()) {
                if (e.getValue().closed) closed.add(e.getKey());
            }
        }
        return new Pass(
                reconstruct(end, states, outcome, reach),
                end,
                states.get(end).g,
                closed);
    }

    // ── Diagnosis: one NavStats record per solve ──
    private static void report(Tally tally, Pass pass, MoveMode goalMode,
                               NavNode start, BlockPos goal, Prices prices,
                               NeighborSource source, int arrival) {
        NavNode end = pass.end();
        NavPath.Outcome outcome = pass.path().outcome();

        // The goal mode's factor relative to the cheapest active mode, and the
        // malus paid per block of same-mode edge distance.
        float goalFactor = prices.factor(goalMode);
        // NaN when the goal mode is inactive.
        float hRatio = Float.isFinite(goalFactor) ? goalFactor / prices.minFactor : Float.NaN;
        float malusPerBlock = tally.edgeDist > 0 ? tally.edgeMalus / tally.edgeDist : Float.NaN;

        float dx = goal.getX() - end.x();
        float dz = goal.getZ() - end.z();
        float closestXz = Mth.sqrt(dx * dx + dz * dz);
        float closestY = Math.abs(goal.getY() - end.y());

        Boolean standable = goalMode == MoveMode.GROUND ? source.goalStandable(goal, arrival) : null;
        int pocket = -2;
        // The pocket probe, capped at 256 nodes, runs only after a node-cap stop toward a ground
        // goal reported as standable.
        if (outcome == NavPath.Outcome.NODE_CAP && goalMode == MoveMode.GROUND
                && Boolean.TRUE.equals(standable)) {
            pocket = source.goalPocket(goal, arrival, 256);
        }

        NavStats.searched(new NavStats.Search(
                tally.visited,
                outcome.name(),
                goalMode.name(),
                straightLine(start, goal),
                tally.reach,
                straightLine(end, goal),
                closestXz,
                closestY,
                standable,
                pocket,
                hRatio,
                malusPerBlock));
    }

    /** Prunes the solved path using the source's segment test. */
    private static NavPath ribbon(NavPath solved, NeighborSource source) {
        return Ribbon.prune(solved, source::segmentClear);
    }

    /** Why a search without a reached terminus ended where it did. */
    private static NavPath.Outcome why(boolean cappedNodes, Progress p, NeighborSource source) {
        if (cappedNodes) return NavPath.Outcome.NODE_CAP;
        if (p.walkedCapped) return NavPath.Outcome.WALKED_CAP;
        if (source.reachedHorizon()) return NavPath.Outcome.HORIZON;
        return NavPath.Outcome.EXHAUSTED;
    }

    // ── Transition enumeration ──
    //
    // The transitions possible from each mode, in a fixed order.
    static List<ModeTransition> transitionsFrom(MoveMode mode) {
        return switch (mode) {
            case GROUND -> List.of(
                    ModeTransition.TAKEOFF,
                    ModeTransition.WATER_ENTER,
                    ModeTransition.CLIMB_ON);
            case AIR -> List.of(
                    ModeTransition.LAND,
                    ModeTransition.SPLASH_DOWN);
            case WATER -> List.of(
                    ModeTransition.WATER_EXIT,
                    ModeTransition.TAKEOFF);
            case CLIMB -> List.of(
                    ModeTransition.CLIMB_OFF);
        };
    }

    /** The closest node seen so far, and whether the walked allowance cut any edge. */
    private static final class Progress {
        NavNode best;
        boolean walkedCapped;

        Progress(NavNode start) {
            best = start;
        }
    }

    /**
     * Cost factors of the active modes, the low-air factor, and the cheapest
     * transition costs between modes.
     */
    private static final class Prices {
        final EnumMap<MoveMode, Float> factor;
        final float minFactor;
        /** Minimum factor for low neighbours and transition travel. */
        final float lowAir;
        /** Cheapest transition cost from one mode to another over the active modes. */
        final float[][] toll;
        private Prices(EnumMap<MoveMode, Float> factor, float lowAir) {
            this.factor = factor;
            float min = Float.MAX_VALUE;
            // of() never builds an empty map, so minFactor is always a real factor.
            for (float f : factor.values()) min = Math.min(min, f);
            this.minFactor = min;
            this.lowAir = lowAir;
            this.toll = tolls(factor.keySet());
        }

        /**
         * Floyd-Warshall shortest transition composition over the active mode
         * graph.
         */
        private static float[][] tolls(Set<MoveMode> active) {
            int modeCount = MoveMode.values().length;
            float[][] shortest = new float[modeCount][modeCount];
            for (int from = 0; from < modeCount; from++) {
                for (int to = 0; to < modeCount; to++) {
                    shortest[from][to] = from == to ? 0 : Float.POSITIVE_INFINITY;
                }
            }
            for (MoveMode mode : active) {
                for (ModeTransition transition : transitionsFrom(mode)) {
                    // Transitions into inactive modes are left out, so tolls only chain through
                    // modes the search may enter.
                    if (!active.contains(transition.destination())) continue;
                    int from = mode.ordinal();
                    int to = transition.destination().ordinal();
                    shortest[from][to] = Math.min(shortest[from][to],
                            MoveTuning.transitionCost(transition));
                }
            }
            // The via loop must be outermost for the Floyd-Warshall composition to be correct.
            for (int via = 0; via < modeCount; via++) {
                for (int from = 0; from < modeCount; from++) {
                    for (int to = 0; to < modeCount; to++) {
                        float candidate = shortest[from][via] + shortest[via][to];
                        if (candidate < shortest[from][to]) {
                            shortest[from][to] = candidate;
                        }
                    }
                }
            }
            return shortest;
        }

        /** Only modes with a finite cost are active; {@code null} when there are none. */
        @Nullable
        static Prices of(Map<MoveMode, Float> modeCost) {
            EnumMap<MoveMode, Float> factor = new EnumMap<>(MoveMode.class);
            for (MoveMode m : MoveMode.values()) {
                float cost = modeCost.getOrDefault(m, Float.POSITIVE_INFINITY);
                if (Float.isFinite(cost)) {
                    // Every active factor is at least 1e-4, including zero or negative input.
                    // Edges then always cost more than zero, and the estimate scales with
                    // distance.
                    factor.put(m, Math.max(cost, 1.0e-4f));
                }
            }
            if (factor.isEmpty()) return null;
            Float ground = factor.get(MoveMode.GROUND);
            // Without an active GROUND mode the low-air factor is 0, so max(f, lowAir) in edge()
            // leaves f unchanged.
            return new Prices(factor, ground == null ? 0 :
                    MoveTuning.lowAirFactor(ground));
        }

        /** The same prices restricted to one mode, keeping the low-air factor. */
        Prices only(MoveMode mode) {
            EnumMap<MoveMode, Float> one = new EnumMap<>(MoveMode.class);
            // Callers pass only an active mode here (GROUND under mixed(), AIR after the check in
            // viaColumn), so the value stored is never null.
            one.put(mode, factor.get(mode));
            return new Prices(one, lowAir);
        }

        boolean active(MoveMode mode) { return factor.containsKey(mode); }
        boolean mixed() { return active(MoveMode.GROUND) && factor.size() > 1; }
        float factor(MoveMode mode) { return factor.getOrDefault(mode, Float.POSITIVE_INFINITY); }

        /** The factor for one same-mode edge; a low neighbour pays at least the low-air factor. */
        float edge(Neighbor nb) {
            // Unboxing is sound because the search drops neighbours in inactive modes before
            // pricing them.
            float f = factor.get(nb.to().mode());
            return nb.low() ? Math.max(f, lowAir) : f;
        }

        /** The travel cost carried by one transition into {@code destination}. */
        float travel(ModeTransition transition, float distance,
                MoveMode destination, int band) {
            // When AIR is inactive, its factor is passed as 0. The destination factor is always
            // present, since callers check that the target's mode is active.
            return MoveTuning.transitionTravel(transition, distance,
                    factor.getOrDefault(MoveMode.AIR, 0.0f), factor.get(destination),
                    lowAir, band);
        }

        /**
         * Estimated cost from {@code node} to the goal: the cheapest toll into
         * some active mode and from it into {@code goalMode}, plus that mode's
         * rate times the straight distance. On a sealed GROUND node the estimate
         * must go via another mode.
         */
        float estimate(NavNode node, BlockPos goal, MoveMode goalMode, @Nullable Set<NavNode> sealed) {
            float d = NavSolver.straightLine(node, goal);
            int from = node.mode().ordinal(), to = goalMode.ordinal();
            boolean grounded = sealed != null && node.mode() == MoveMode.GROUND
                    && goalMode == MoveMode.GROUND && sealed.contains(node);
            float best = Float.POSITIVE_INFINITY;
            for (Map.Entry<MoveMode, Float> mode : factor.entrySet()) {
                int via = mode.getKey().ordinal();
                // On a sealed ground node the estimate may not stay on the ground. It must toll
                // into another mode, yet it is still priced at the cheaper of that mode's rate and
                // the ground rate. Example: ground 1.0, air 0.5, swim 3.0 gives air at 0.5 and
                // swim at 1.0.
                if (grounded && mode.getKey() == MoveMode.GROUND) continue;
                float rate = grounded
                        ? Math.min(mode.getValue(), factor.get(MoveMode.GROUND))
                        : mode.getValue();
                // The toll into the via mode plus the toll out of it is infinite when either leg
                // is unreachable, and infinity plus a finite value stays infinite. Such modes
                // never win.
                best = Math.min(best, toll[from][via] + toll[via][to] + rate * d);
            }
            // When no active mode can reach goalMode, the estimate falls back to the cheapest rate
            // times the distance. It never returns infinity, so such nodes stay in the queue.
            return Float.isFinite(best) ? best : d * minFactor;
        }
    }

    /** Diagnostics accumulated across the search passes of one solve. */
    private static final class Tally {
        int visited;
        float reach;
        /** Traversed same-mode edge distance and malus, for {@link NavStats}. */
        float edgeDist;
        float edgeMalus;
    }

    /** One search pass: its path, end node and cost, and the closed set when kept. */
    private record Pass(NavPath path, NavNode end, float cost,
            @Nullable Set<NavNode> closed) {
        boolean reached() { return path.reachesGoal(); }
    }

    /**
     * Relaxes one edge into {@code to}: rejects it once the walked allowance is
     * used up, otherwise records it when it lowers the cost of an open node.
     */
    private static void relax(NavNode from, NavNode to, State fromState, float gInc,
            float walkedInc, @Nullable ModeTransition marker, Map<NavNode, State> states,
            PriorityQueue<Entry> open, BlockPos goal, MoveMode goalMode, Prices prices,
            @Nullable Set<NavNode> sealed, float maxWalked, Progress progress) {
        float walked = fromState.walked + walkedInc;
        // The walked allowance sums edge distances along the path, transitions included, and is
        // checked before cost. An edge that overruns it is dropped even if it would be the
        // cheapest way in, and the pass can then report WALKED_CAP.
        if (walked >= maxWalked) {
            progress.walkedCapped = true;
            return;
        }
        float g = fromState.g + gInc;

        State ts = states.get(to);
        if (ts == null) {
            ts = new State();
            states.put(to, ts);
        } else if (ts.closed || g >= ts.g) return;

        ts.g = g;
        ts.walked = walked;
        ts.cameFrom = from;
        ts.transitionBefore = marker;
        ts.f = g + prices.estimate(to, goal, goalMode, sealed);
        ts.closed = false;
        open.add(new Entry(to, ts.f, straightLine(to, goal)));
        // The closest node overall is tracked by straight-line distance across all modes, whatever
        // its cost.
        if (straightLine(to, goal) < straightLine(progress.best, goal)) progress.best = to;
    }

    /**
     * Follows {@code cameFrom} from {@code target} back to the start and emits
     * the steps in forward order.
     */
    private static NavPath reconstruct(NavNode target, Map<NavNode, State> states,
                                        NavPath.Outcome outcome, double reach) {
        List<NavPath.Step> steps = new ArrayList<>();
        for (NavNode cur = target; cur != null; ) {
            State st = states.get(cur);
            // Inserting at the front yields start-first order. The loop ends at the start, whose
            // cameFrom is null, and the start's step carries no transition.
            steps.add(0, new NavPath.Step(cur, st.transitionBefore));
            cur = st.cameFrom;
        }
        return new NavPath(List.copyOf(steps), outcome, reach);
    }

    private static boolean closer(NavNode candidate, @Nullable NavNode incumbent, BlockPos goal) {
        return incumbent == null || straightLine(candidate, goal) < straightLine(incumbent, goal);
    }

    /** Straight-line distance node→goal — the heuristic base and closest-approach measure. */
    static float straightLine(NavNode node, BlockPos goal) {
        float dx = goal.getX() - node.x();
        float dy = goal.getY() - node.y();
        float dz = goal.getZ() - node.z();
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Euclidean distance between two nodes. */
    static float dist(NavNode a, NavNode b) {
        float dx = b.x() - a.x();
        float dy = b.y() - a.y();
        float dz = b.z() - a.z();
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static int manhattan(NavNode node, BlockPos pos) {
        return Math.abs(pos.getX() - node.x()) + Math.abs(pos.getY() - node.y())
                + Math.abs(pos.getZ() - node.z());
    }

    /** The search state of one node. */
    private static final class State {
        float g = Float.MAX_VALUE;
        float f;
        float walked;
        @Nullable NavNode cameFrom;
        @Nullable ModeTransition transitionBefore;
        boolean closed;
    }

    /** Open-set entry ordered by {@code f}, then {@code h}. */
    private record Entry(NavNode node, float f, float h) implements Comparable<Entry> {
        @Override
        public int compareTo(Entry o) {
            int byF = Float.compare(f, o.f);
            // On equal f, the node nearer the goal in a straight line is polled first.
            return byF != 0 ? byF : Float.compare(h, o.h);
        }
    }
}
