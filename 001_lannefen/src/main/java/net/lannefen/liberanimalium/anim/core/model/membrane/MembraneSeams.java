package net.lannefen.liberanimalium.anim.core.model.membrane;

import java.util.List;
import java.util.function.Function;

import org.joml.Vector3fc;

/** Seams between membrane panels: which u=0 / u=1 edges coincide with an edge of another panel
 *  that is not welded to them (and so get pinned), plus a per-panel scale that restores the free
 *  taper peak once those edges are pinned. */
public final class MembraneSeams {

    /**
     * Used both as the point-match distance (near compares squared distances against 1e-8) and as
     * the smallest pinned peak that peakScale will divide by.
     */
    static final float SAME_POINT = 1e-4f;

    /** Sampling density along u for the pinned-peak measure. */
    private static final int PEAK_SAMPLES = 64;

    private MembraneSeams() {
    }

    /** Per-panel pin flags (u0 = the first edge, u1 = the last edge) and the pinned-peak scale. */
    public record Pins(boolean[] u0, boolean[] u1, float[] scale) {
        static Pins none(final int n) {
            final float[] one = new float[n];
            java.util.Arrays.fill(one, 1f);
            return new Pins(new boolean[n], new boolean[n], one);
        }
    }

    /** Pins for {@code pp} at rest positions from {@code rest}: a u=0 (u=1) edge with a positive
     *  taper is pinned when its two corners are distinct, resolve, and coincide with an edge of
     *  another panel that is not welded to it. Unresolved corners leave the edge unpinned. Each
     *  panel's scale is then computed from its pins. */
    public static Pins of(final List<MembranePanel> pp, final Function<String, Vector3fc> rest) {
        final int n = pp.size();
        final Pins pins = Pins.none(n);
        for (int i = 0; i < n; i++) {
            final MembranePanel p = pp.get(i);
            for (int edge = 0; edge < 2; edge++) {
                final float taper = taperAt(p, edge);
                // An edge whose taper is zero or below is never pinned. With creasePeak 1 and
                // uStart 0, that is always the u0 edge.
                if (taper <= 0f) continue;
                final Vector3fc a = corner(p, rest, edge == 0 ? 0 : 1);
                final Vector3fc b = corner(p, rest, edge == 0 ? 3 : 2);
                // Two corners resolving to one point form no edge, so the edge is skipped.
                if (a == null || b == null || near(a, b) || !sharedUnwelded(pp, i, edge, taper, a, b, rest)) continue;
                if (edge == 0) pins.u0()[i] = true;
                else pins.u1()[i] = true;
            }
            pins.scale()[i] = peakScale(p, pins.u0()[i], pins.u1()[i]);
        }
        return pins;
    }

    /** Does some other panel have an edge on the points a and b that is not welded to this one?
     *  (The panel itself never counts.) */
    private static boolean sharedUnwelded(final List<MembranePanel> pp, final int self, final int edge,
            final float taper, final Vector3fc a, final Vector3fc b, final Function<String, Vector3fc> rest) {
        final MembranePanel p = pp.get(self);
        for (int j = 0; j < pp.size(); j++) {
            if (j == self) continue;
            final MembranePanel q = pp.get(j);
            // Edges match in either corner order. A coincident side edge can never be a weld, so
            // it always pins.
            final int[][] edges = {{0, 3}, {1, 2}, {0, 1}, {3, 2}}; // u=0, u=1, then the two side edges
            for (int k = 0; k < edges.length; k++) {
                final Vector3fc c = corner(q, rest, edges[k][0]);
                final Vector3fc d = corner(q, rest, edges[k][1]);
                if (c == null || d == null) continue;
                final boolean same = (near(a, c) && near(b, d)) || (near(a, d) && near(b, c));
                if (!same) continue;
                // only a u edge with the same taper and the same fold counts as welded
                final boolean welded = k < 2
                        && Math.abs(taperAt(q, k) - taper) < 0.001f && sameFold(p, q);
                // The first unwelded match pins the edge, even when another panel is welded to it.
                if (!welded) return true;
            }
        }
        return false;
    }

    /** The taper at one of the two u edges (0 = u0, 1 = u1). */
    static float taperAt(final MembranePanel p, final int edge) {
        return taper(p, edge == 0 ? 0f : 1f);
    }

    /** {@code p}'s taper at panel-local u: u mapped into [uStart, uEnd], rising towards u1 when
     *  {@code creasePeak} is 1 and towards u0 otherwise. */
    static float taper(final MembranePanel p, final float u) {
        // Example: uStart 0.2, uEnd 0.6, u 0.5 gives span 0.4; the taper is 0.4 when creasePeak is
        // 1, else 0.6.
        final float span = p.uStart() + (p.uEnd() - p.uStart()) * u;
        return p.creasePeak() == 1 ? span : 1f - span;
    }

    /** The factor that survives at u when the u0 and/or u1 ends are pinned: a pinned end goes to zero. */
    public static float pinned(final boolean u0p, final boolean u1p, final float u) {
        // Example: with both ends pinned, u 0.5 gives 0.25; with only u0 pinned, it gives 0.5.
        return (u0p ? u : 1f) * (u1p ? 1f - u : 1f);
    }

    /** The free taper peak over the pinned taper peak, sampled along u. Identity for unpinned
     *  panels and for panels whose pinned peak is near zero. */
    private static float peakScale(final MembranePanel p, final boolean u0p, final boolean u1p) {
        // Example: full span, creasePeak 1, u1 pinned. The free taper u peaks at 1, and u(1-u)
        // peaks at 0.25 at u 0.5 (sample 32), so the scale is 4.
        if (!u0p && !u1p) return 1f;
        float free = 0f, kept = 0f;
        for (int s = 0; s <= PEAK_SAMPLES; s++) {
            final float u = s / (float) PEAK_SAMPLES;
            final float t = taper(p, u);
            if (t > free) free = t;
            final float k = t * pinned(u0p, u1p, u);
            if (k > kept) kept = k;
        }
        // A pinned peak at or below SAME_POINT yields 1 instead of a huge ratio.
        return kept > MembraneSeams.SAME_POINT ? free / kept : 1f;
    }

    /** Whether both panels share the same {@code foldRef} and the same {@code restRatio}.
     *  Null refs compare equal. */
    private static boolean sameFold(final MembranePanel p, final MembranePanel q) {
        // Float comparison is exact: 0.0 and -0.0 differ, and NaN matches NaN.
        return java.util.Arrays.equals(p.foldRef(), q.foldRef())
                && Float.compare(p.restRatio(), q.restRatio()) == 0;
    }

    private static Vector3fc corner(final MembranePanel p, final Function<String, Vector3fc> rest, final int k) {
        // rest may return null for an unknown name, which callers treat as unresolved. A panel
        // with fewer than four corners throws here, since k goes up to 3.
        return rest.apply(p.corner()[k]);
    }

    private static boolean near(final Vector3fc a, final Vector3fc b) {
        return a.distanceSquared(b) < SAME_POINT * SAME_POINT;
    }
}
