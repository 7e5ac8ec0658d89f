package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fixed facts about a creature's feet: which foot each one pairs with,
 * which feet it holds for, its diagonal set and the order the feet step in.
 * Computed once per creature and queried every tick.
 */
public final class GaitPlan {

    /** The largest distance between a foot's mirror image and its partner. */
    private static final double PAIR_WITHIN_PX = 16;

    /** Each foot's walking partner, or {@code -1}. */
    public final int[] pair;

    /** For each foot, the feet it holds for: its partner plus the same-side
     *  feet one rank away. */
    public final int[][] adjacent;

    /** Feet sorted by diagonal set, then rank, then index. */
    public final int[] order;

    /** Each foot's diagonal set, 0 or 1. */
    public final int[] diagonal;

    /** Position along each foot's own side, nose end zero. */
    public final int[] rank;

    private GaitPlan(int[] pair, int[][] adjacent, int[] order, int[] diagonal,
            int[] rank) {
        this.pair = pair;
        this.adjacent = adjacent;
        this.order = order;
        this.diagonal = diagonal;
        this.rank = rank;
    }

    /** Whether {@code leg} is a front leg. */
    public boolean isFront(int leg) {
        return leg >= 0 && leg < rank.length && rank[leg] == 0;
    }

    /**
     * @param x       leg homes, hull frame
     * @param y       leg homes, hull frame
     * @param z       leg homes, hull frame, nose negative
     * @return        the pairing, order and diagonals for these legs
     */
    public static GaitPlan of(double[] x, double[] y, double[] z) {
        int n = x.length;
        int[] pair = new int[n];
        for (int a = 0; a < n; a++) {
            pair[a] = -1;
            // A NaN x marks an absent leg. It keeps partner -1, rank 0, side 0 and diagonal 0, but
            // still appears in order.
            if (Double.isNaN(x[a])) continue;
            // Starting at the limit means only a mirror distance strictly below 16 pairs. Each
            // foot picks its own nearest, so pairing need not be mutual.
            double best = PAIR_WITHIN_PX;
            for (int b = 0; b < n; b++) {
                if (b == a || Double.isNaN(x[b])) continue;
                // Distance from this foot's mirror image across the midline.
                double d = Math.hypot(Math.hypot(-x[a] - x[b], y[a] - y[b]), z[a] - z[b]);
                if (d < best) { best = d; pair[a] = b; }
            }
        }

        // A leg's rank is the count of same-side legs nearer the nose; a shared
        // z breaks on index so two feet cannot tie.
        int[] side = new int[n], rank = new int[n];
        for (int a = 0; a < n; a++) {
            if (Double.isNaN(x[a])) continue;
            // A leg on the midline, x = 0, counts as side 0.
            side[a] = x[a] >= 0 ? 0 : 1;
            for (int b = 0; b < n; b++) {
                if (b == a || Double.isNaN(x[b])) continue;
                if ((x[b] >= 0 ? 0 : 1) != side[a]) continue;
                if (z[b] < z[a] || (z[b] == z[a] && b < a)) rank[a]++;
            }
        }

        // Adjacent = the partner, and the feet one rank along the same side.
        int[][] adjacent = new int[n][];
        int[] diagonal = new int[n];
        for (int a = 0; a < n; a++) {
            List<Integer> near = new ArrayList<>();
            if (pair[a] >= 0) near.add(pair[a]);
            if (!Double.isNaN(x[a])) {
                for (int b = 0; b < n; b++) {
                    // The partner is skipped so it is not listed twice when it is also one rank
                    // away on the same side.
                    if (b == a || b == pair[a] || Double.isNaN(x[b])) continue;
                    if (side[b] == side[a] && Math.abs(rank[b] - rank[a]) == 1) near.add(b);
                }
            }
            adjacent[a] = near.stream().mapToInt(Integer::intValue).toArray();
            // Diagonal sets alternate with rank and side.
            diagonal[a] = (rank[a] + side[a]) & 1;
        }

        // Step order: diagonal set, then rank, then index.
        Integer[] boxed = new Integer[n];
        for (int i = 0; i < n; i++) boxed[i] = i;
        Arrays.sort(boxed, (a, b) -> {
            if (diagonal[a] != diagonal[b]) return Integer.compare(diagonal[a], diagonal[b]);
            if (rank[a] != rank[b]) return Integer.compare(rank[a], rank[b]);
            return Integer.compare(a, b);
        });
        int[] order = new int[n];
        for (int i = 0; i < n; i++) order[i] = boxed[i];
        return new GaitPlan(pair, adjacent, order, diagonal, rank);
    }

    /** Whether every foot {@code i} holds for is planted. */
    public boolean down(int i, FootStep[] feet) {
        // A foot with no adjacent feet is always down.
        for (int b : adjacent[i]) if (!feet[b].grounded()) return false;
        return true;
    }

    /** Whether foot {@code i}'s partner, if planted, has been down at least
     *  {@code i}'s {@link FootStep#trotWait()}. */
    public boolean pairHalfway(int i, FootStep[] feet) {
        int p = pair[i];
        // An unpaired foot, or one whose partner is in the air, never waits.
        if (p < 0 || !feet[p].grounded()) return true;
        return feet[p].sinceLanded >= feet[i].trotWait();
    }

    /** Whether every foot {@code i} holds for has been planted at least one
     *  tick. */
    public boolean rested(int i, FootStep[] feet) {
        // A neighbour that landed this very tick has sinceLanded 0 and does not count as rested.
        for (int b : adjacent[i]) if (feet[b].sinceLanded < 1) return false;
        return true;
    }
}
