package net.lannefen.liberanimalium.anim.core.limb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The body's standing plan for its legs: sides, pairs, the stepping order,
 * and each leg's neighbor set.
 * Empty neighbors = the leg steps alone.
 */
public final class GaitPlan {

    /** Legs within this many pixels (mirrored across X) can pair. */
    private static final double PAIR_WITHIN_PX = 16.0D;

    /** Partner per leg (-1 = alone). */
    public final int[] pair;

    /** Adjacent legs per leg: the partner plus same-side legs one rank away. */
    public final int[][] adjacent;

    /** Stepping order: by diagonal class, then by rank, then by index. */
    public final int[] order;

    /** Diagonal class per leg: (rank + side) & 1. */
    public final int[] diagonal;

    /** Depth slot per leg: how many same-side legs sit further front; 0 = a front leg. */
    public final int[] rank;

    private GaitPlan(int[] pair, int[][] adjacent, int[] order, int[] diagonal, int[] rank) {
        this.pair = pair; this.adjacent = adjacent; this.order = order;
        this.diagonal = diagonal; this.rank = rank;
    }

    /** Builds the plan from leg positions; a NaN x marks a missing leg. */
    public static GaitPlan of(double[] x, double[] y, double[] z) {
        // y and z must be at least as long as x.
        int n = x.length;
        int[] pair = new int[n];
        for (int i = 0; i < n; i++) {
            pair[i] = -1;
            if (Double.isNaN(x[i])) continue;
            // Only legs strictly closer than 16 px pair; ties keep the lower j. Each leg picks on
            // its own, so pairing need not be mutual.
            double bestD = PAIR_WITHIN_PX;
            for (int j = 0; j < n; j++) {
                if (j == i || Double.isNaN(x[j])) continue;
                /** 3D distance to the mirror image of leg i. */
                double d = Math.hypot(Math.hypot(-x[i] - x[j], y[i] - y[j]), z[i] - z[j]);
                if (d < bestD) { bestD = d; pair[i] = j; }
            }
        }
        /** Side class by the sign of x. */
        int[] side = new int[n];
        /** Depth rank: how many same-side legs sit further front. */
        int[] rank = new int[n];
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(x[i])) continue;
            // x = 0 counts as side 0.
            side[i] = x[i] >= 0 ? 0 : 1;
            for (int j = 0; j < n; j++) {
                if (j == i || Double.isNaN(x[j])) continue;
                // Smaller z ranks further front. Index breaks ties, so ranks on a side are
                // distinct.
                if ((x[j] >= 0 ? 0 : 1) == side[i] && (z[j] < z[i] || (z[j] == z[i] && j < i))) rank[i]++;
            }
        }
        int[][] adjacent = new int[n][];
        int[] diagonal = new int[n];
        for (int i = 0; i < n; i++) {
            List<Integer> near = new ArrayList<>();
            if (pair[i] >= 0) near.add(pair[i]);
            // A missing leg has no partner, so its adjacency stays empty.
            if (!Double.isNaN(x[i])) for (int j = 0; j < n; j++)
                if (j != i && j != pair[i] && !Double.isNaN(x[j]) && side[j] == side[i] && Math.abs(rank[j] - rank[i]) == 1)
                    near.add(j);
            adjacent[i] = near.stream().mapToInt(Integer::intValue).toArray();
            // Missing legs keep rank 0 and side 0, so they get class 0 and still appear in order.
            diagonal[i] = (rank[i] + side[i]) & 1;
        }
        /** Order by diagonal class, then rank, then index. */
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Index is the last key, so the order is fully deterministic.
        Arrays.sort(order, (a, b) -> diagonal[a] != diagonal[b] ? Integer.compare(diagonal[a], diagonal[b])
            : rank[a] != rank[b] ? Integer.compare(rank[a], rank[b]) : Integer.compare(a, b));
        return new GaitPlan(pair, adjacent, Arrays.stream(order).mapToInt(Integer::intValue).toArray(), diagonal, rank);
    }

    /** False for out-of-range indices. */
    public boolean isFront(int i) { return i >= 0 && i < rank.length && rank[i] == 0; }

    /** All adjacent legs grounded. */
    public boolean down(int i, FootStep[] feet) {
        // Returns true when there are no adjacent legs.
        for (int j : adjacent[i]) if (!feet[j].grounded()) return false;
        return true;
    }

    /** The partner is grounded, or there is none. */
    public boolean pairDown(int i, FootStep[] feet) {
        return pair[i] < 0 || feet[pair[i]].grounded();
    }

    /** The partner has been down at least one tick, or there is none. */
    public boolean pairRested(int i, FootStep[] feet) {
        // sinceLanded of 1 or more means the partner did not land this tick.
        return pair[i] < 0 || feet[pair[i]].sinceLanded >= 1;
    }

    /** A grounded partner is at least {@link FootStep#trotWait} past its landing; true without one. */
    public boolean pairHalfway(int i, FootStep[] feet) {
        int p = pair[i];
        // A swinging partner also passes.
        return p < 0 || !feet[p].grounded() || feet[p].sinceLanded >= feet[i].trotWait();
    }

    /** No adjacent leg landed this tick. */
    public boolean rested(int i, FootStep[] feet) {
        for (int j : adjacent[i]) if (feet[j].sinceLanded < 1) return false;
        return true;
    }
}
