package net.lannefen.liberanimalium.render.membrane;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.joml.Vector3fc;

/**
 * Per-panel seam pinning: a panel edge shared with a neighbour it does not weld to gets its
 * crease pinned to zero, so no gap opens along that edge.
 */
public final class MembraneSeams {

    // Corners this close in rest position are treated as the same point.
    static final float SAME_POINT = 1e-4F;

    private MembraneSeams() {}

    /**
     * Per-panel pinned edges ({@code u0}, {@code u1}) plus each panel's {@code scale}: the ratio
     * of the free taper peak to the pinned taper peak, so the pinned crease can be rescaled back
     * to the free peak height.
     */
    public record Pins(boolean[] u0, boolean[] u1, float[] scale) {
        static Pins none(int n) {
            float[] one = new float[n];
            // A scale of 1 means no rescale, which matches the all-false pins.
            java.util.Arrays.fill(one, 1.0F);
            return new Pins(new boolean[n], new boolean[n], one);
        }
    }

    /**
     * Decides each panel's pinned edges from shared corner positions in {@code rest}
     * (bone name → rest position). An edge with a non-zero taper is pinned when another panel
     * shares it without welding to it.
     */
    public static Pins of(List<MembranePanel> panels, Function<String, Vector3fc> rest) {
        int n = panels.size();
        Pins pins = Pins.none(n);
        for (int i = 0; i < n; i++) {
            MembranePanel p = panels.get(i);
            // Edge 0 is the u=0 edge (corners 0 and 3). Edge 1 is the u=1 edge (corners 1 and 2).
            for (int edge = 0; edge < 2; edge++) {
                float taper = taperAt(p, edge);
                // An edge with zero taper already has no crease there and needs no pin.
                if (taper <= 0.0F) continue;
                Vector3fc a = corner(p, rest, edge == 0 ? 0 : 1);
                Vector3fc b = corner(p, rest, edge == 0 ? 3 : 2);
                // Edges with an unknown bone, or with both ends at one point, are never pinned.
                if (a == null || b == null || near(a, b)) continue;
                if (sharedUnwelded(panels, i, edge, taper, a, b, rest)) {
                    if (edge == 0) pins.u0()[i] = true; else pins.u1()[i] = true;
                }
            }
            pins.scale()[i] = peakScale(p, pins.u0()[i], pins.u1()[i]);
        }
        return pins;
    }

    // True when another panel has an edge at the same positions as a→b and does not weld to it.
    // A weld needs the other panel's matching u=0/u=1 edge with the same taper and the same fold.
    private static boolean sharedUnwelded(List<MembranePanel> panels, int self, int edge, float taper,
                                          Vector3fc a, Vector3fc b, Function<String, Vector3fc> rest) {
        MembranePanel p = panels.get(self);
        for (int j = 0; j < panels.size(); j++) {
            if (j == self) continue;
            MembranePanel q = panels.get(j);
            // Indices 0 and 1 are the u=0 and u=1 edges, matching taperAt's edge numbering.
            // Indices 2 and 3 are the v edges, which can never weld.
            int[][] edges = {{0, 3}, {1, 2}, {0, 1}, {3, 2}};
            for (int k = 0; k < edges.length; k++) {
                Vector3fc c = corner(q, rest, edges[k][0]);
                Vector3fc d = corner(q, rest, edges[k][1]);
                if (c == null || d == null) continue;
                // The edge matches in either direction.
                boolean same = (near(a, c) && near(b, d)) || (near(a, d) && near(b, c));
                if (same) {
                    boolean welded = k < 2
                            && Math.abs(taperAt(q, k) - taper) < 1e-3F
                            && sameFold(p, q);
                    // One unwelded match is enough to pin, even if another panel welds to the same
                    // edge.
                    if (!welded) return true;
                }
            }
        }
        return false;
    }

    /** True when both panels have the same fold reference and the same rest ratio. */
    private static boolean sameFold(MembranePanel p, MembranePanel q) {
        // Arrays.equals treats two null foldRefs as equal. restRatio must match exactly.
        return Arrays.equals(p.foldRef(), q.foldRef())
                && Float.compare(p.restRatio(), q.restRatio()) == 0;
    }

    /** Crease taper at the u=0 ({@code edge} 0) or u=1 edge. */
    static float taperAt(MembranePanel p, int edge) {
        return taper(p, edge == 0 ? 0.0F : 1.0F);
    }

    /** Crease taper at u: {@code uStart + (uEnd-uStart)·u} for creasePeak=1, {@code 1-that} otherwise. */
    static float taper(MembranePanel p, float u) {
        float span = p.uStart() + (p.uEnd() - p.uStart()) * u;
        return p.creasePeak() == 1 ? span : 1.0F - span;
    }

    /** Pin weight at u: a pinned u0 edge contributes u, a pinned u1 edge 1-u, unpinned edges 1. */
    public static float pinned(boolean u0, boolean u1, float u) {
        // Example: both edges pinned at u = 0.5 gives 0.5 × 0.5 = 0.25.
        return (u0 ? u : 1.0F) * (u1 ? 1.0F - u : 1.0F);
    }

    // Ratio of the free taper peak to the pinned taper peak, sampled along u.
    private static final int PEAK_SAMPLES = 64;
    private static float peakScale(MembranePanel p, boolean u0, boolean u1) {
        if (!u0 && !u1) return 1.0F;
        float free = 0.0F, kept = 0.0F;
        for (int s = 0; s <= PEAK_SAMPLES; s++) {
            float u = s / (float) PEAK_SAMPLES;
            float t = taper(p, u);
            free = Math.max(free, t);
            // Example: uStart 0, uEnd 1, creasePeak 1 with u1 pinned gives a kept peak of u(1−u) =
            // 0.25 at u = 0.5 against a free peak of 1, so scale = 4.
            kept = Math.max(kept, t * pinned(u0, u1, u));
        }
        // A nearly fully pinned taper would give an enormous ratio, so it stays at 1.
        return kept > 1e-4F ? free / kept : 1.0F;
    }

    // The rest position of panel p's k-th corner bone.
    private static Vector3fc corner(MembranePanel p, Function<String, Vector3fc> rest, int k) {
        return rest.apply(p.corner()[k]);
    }

    private static boolean near(Vector3fc a, Vector3fc b) {
        // Compared squared to avoid a square root. Points under 1e-4 apart count as one.
        return a.distanceSquared(b) < SAME_POINT * SAME_POINT;
    }
}
