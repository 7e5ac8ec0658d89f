package net.lannefen.liberanimalium.fauna.move;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.IntToDoubleFunction;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A polyline and the stateless heuristics over it.
 *
 * <p>The cursor is carried across ticks rather than re-derived from the body: {@link #project}
 * searches only forward from the previous cursor, so the cursor never rewinds on its own segment.
 * Projection is bounded to a small window of segments so a late tick cannot snap the cursor
 * several legs ahead.
 */
public final class Ribbon {

    /**
     * Holds static helpers only; it is never instantiated.
     */
    private Ribbon() {}

    /** Position along the polyline: between waypoints {@code segment} and {@code segment + 1}, a fraction {@code t} along. */
    public record Cursor(int segment, double t) {
        /**
         * Segment 0 at fraction 0, which is the first waypoint.
         */
        public static final Cursor START = new Cursor(0, 0.0);
    }

    /** The polyline point under {@code cursor}. */
    public static Vec3 at(List<Vec3> poly, Cursor cursor) {
        if (poly.isEmpty()) return Vec3.ZERO;
        // A cursor on or past the last waypoint resolves to that waypoint, so a stale segment
        // index cannot index out of range.
        int s = Math.min(cursor.segment(), poly.size() - 1);
        if (s >= poly.size() - 1) return poly.get(poly.size() - 1);
        Vec3 a = poly.get(s);
        Vec3 b = poly.get(s + 1);
        // The fraction is clamped, so an out-of-range t stays on the segment. Example: a=(0,0,0),
        // b=(4,0,0), t=0.25 gives (1,0,0).
        return a.add(b.subtract(a).scale(Mth.clamp(cursor.t(), 0.0, 1.0)));
    }

    /**
     * Cursor nearest to {@code body}, searched over the previous cursor's segment and up to two
     * segments past it. On the previous segment the fraction never falls below the previous one;
     * the previous cursor is kept unless a candidate is strictly closer.
     */
    public static Cursor project(List<Vec3> poly, Vec3 body, Cursor previous) {
        // With fewer than two points there is no segment, so the result is always segment 0 at
        // fraction 0.
        if (poly.size() < 2) return new Cursor(0, 0.0);
        // A negative or stale segment is pulled onto a real segment, from 0 to size-2.
        int first = Math.min(Math.max(0, previous.segment()), poly.size() - 2);
        // Searches up to two segments past the first, capped at the last segment. Example: 4
        // points, first=1 gives segments 1..2.
        int last = Math.min(first + RibbonTuning.PROJECT_WINDOW, poly.size() - 2);
        // The previous cursor is the starting best, so on a tie the cursor stays where it was.
        Cursor best = new Cursor(first, Mth.clamp(previous.t(), 0.0, 1.0));
        double bestDistanceSq = body.distanceToSqr(at(poly, best));
        for (int s = first; s <= last; s++) {
            double t = parameterOn(poly.get(s), poly.get(s + 1), body);
            // On its own segment the cursor may only move forward.
            if (s == first) t = Math.max(t, Mth.clamp(previous.t(), 0.0, 1.0));
            Cursor candidate = new Cursor(s, t);
            double distanceSq = body.distanceToSqr(at(poly, candidate));
            // The comparison is strict, so an equally close candidate further along never replaces
            // the current best.
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = candidate;
            }
        }
        return best;
    }

    /** Clamped fraction along {@code a -> b} of the point nearest to {@code p}; 0 for a degenerate segment. */
    public static double parameterOn(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double lengthSq = ab.lengthSqr();
        // A segment shorter than about 3e-5 blocks counts as a point; this avoids dividing by a
        // near-zero length.
        if (lengthSq < 1e-09) return 0.0;
        // Example: a=(0,0,0), b=(10,0,0), p=(3,5,0) gives 30/100 = 0.3.
        return Mth.clamp(p.subtract(a).dot(ab) / lengthSq, 0.0, 1.0);
    }

    /** Distance from {@code p} to the segment {@code a -> b}. */
    public static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSq = ab.lengthSqr();
        // For a degenerate segment this is the distance to its start point.
        if (lengthSq < 1e-09) return p.distanceTo(a);
        return p.distanceTo(a.add(ab.scale(Mth.clamp(p.subtract(a).dot(ab) / lengthSq, 0.0, 1.0))));
    }

    /**
     * Live reference point past {@code cursor}: advance {@code lookahead} blocks along the
     * polyline, but past each corner by no more than {@code cutAt(corner)}. A corner whose cut is
     * zero or less stops the reference at that corner. The cursor stands in for the body, so the
     * lookahead does not shrink as the body closes in on a waypoint.
     */
    public static Vec3 reference(List<Vec3> poly, Cursor cursor, double lookahead, IntToDoubleFunction cutAt) {
        if (poly.isEmpty()) return Vec3.ZERO;
        if (poly.size() == 1) return poly.get(0);
        // A negative lookahead is treated as zero.
        double budget = Math.max(0.0, lookahead);
        Vec3 from = at(poly, cursor);
        int seg = Math.min(Math.max(0, cursor.segment()), poly.size() - 2);
        while (true) {
            Vec3 to = poly.get(seg + 1);
            double leg = from.distanceTo(to);
            // If the current leg covers the remaining budget, the result is interpolated along it.
            // Example: from (0,0,0) to (8,0,0) with budget 2 gives (2,0,0). A near-zero leg
            // returns its end to avoid dividing by zero.
            if (leg >= budget) return leg < 1e-6 ? to : from.add(to.subtract(from).scale(budget / leg));
            budget -= leg;
            from = to;
            // The reference stops at the final waypoint once the budget outlasts the polyline.
            if (seg + 2 > poly.size() - 1) return from;
            double cut = cutAt.applyAsDouble(seg + 1);
            if (cut <= 0.0) return to;
            // Past a corner, only the smaller of the leftover budget and the cut remains. Example:
            // lookahead 10 and first leg 6 leave 4; a cut of 1.5 allows 1.5 along the next leg.
            budget = Math.min(budget, cut);
            seg++;
        }
    }

    /**
     * Turn radius (blocks) for a body moving {@code speedPerTick} while yawing at most
     * {@code yawDegreesPerTick} per tick: {@code r = v / omega}.
     */
    public static double radius(double speedPerTick, double yawDegreesPerTick) {
        // The yaw rate is floored at 1e-4 degrees so a zero rate cannot divide by zero. Example:
        // 0.5 blocks/tick at 10 degrees/tick gives about 2.86 blocks.
        double yawRad = Math.toRadians(Math.max(1.0e-4, yawDegreesPerTick));
        return Math.max(0.0, speedPerTick) / yawRad;
    }

    /**
     * Distance before the vertex at which a turn of {@code turnRadians} on {@code radius} has to
     * start: {@code r * tan(theta/2)}. A near-reversal gets {@link Double#MAX_VALUE}.
     */
    public static double anticipation(double radius, double turnRadians) {
        // A negative turn is treated as no turn.
        double half = Math.max(0.0, turnRadians) * 0.5;
        // The threshold is about 1e-4 rad under pi/2, where tan grows without bound.
        if (half >= 1.5706963267948966) return Double.MAX_VALUE;
        // Example: radius 2 and a 90-degree turn give tan(45 degrees) = 1, so 2 blocks.
        return radius * Math.tan(half);
    }

    /** Turn angle at {@code corner} between the leg in ({@code p0 -> corner}) and the leg out */
    public static double turnAngle(Vec3 p0, Vec3 corner, Vec3 pn) {
        Vec3 in = corner.subtract(p0);
        Vec3 out = pn.subtract(corner);
        // A degenerate leg counts as no turn.
        if (in.lengthSqr() < 1.0e-9 || out.lengthSqr() < 1.0e-9) return 0.0;
        double dot = in.normalize().dot(out.normalize());
        // Rounding can push the dot of unit vectors slightly past ±1, which would make acos return
        // NaN. The result is 0 for straight through and pi for a reversal.
        return Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
    }

    /**
     * Sample the rounded corner {@code p0 -> corner -> pn} as entry, apex and exit points, or
     * return an empty list when either leg is degenerate. Entry and exit lie {@code anticipation}
     * before and after the vertex along the legs; the apex is pulled toward the bisector.
     */
    public static List<Vec3> arcSamples(Vec3 p0, Vec3 corner, Vec3 pn, double anticipation) {
        List<Vec3> out = new ArrayList<>(RibbonTuning.ARC_SAMPLES);
        Vec3 in = corner.subtract(p0);
        Vec3 leave = pn.subtract(corner);
        if (in.lengthSqr() < 1.0e-9 || leave.lengthSqr() < 1.0e-9) return out;
        Vec3 inDir = in.normalize();
        Vec3 outDir = leave.normalize();
        // Entry and exit lie anticipation blocks back along the incoming direction and forward
        // along the outgoing one.
        Vec3 entry = corner.subtract(inDir.scale(anticipation));
        Vec3 exit = corner.add(outDir.scale(anticipation));
        out.add(entry);
        out.add(arcMidpoint(p0, corner, pn, anticipation, inDir, outDir));
        out.add(exit);
        return out;
    }

    /** Arc apex on the angle bisector, offset from the vertex by {@code anticipation * tan(theta/4)} */
    private static Vec3 arcMidpoint(Vec3 p0, Vec3 corner, Vec3 pn, double anticipation, Vec3 inDir, Vec3 outDir) {
        // outDir minus inDir points into the bend. Example: in (1,0,0) and out (0,1,0) give
        // (-1,1,0).
        Vec3 bisector = outDir.subtract(inDir);
        // Equal directions mean a straight pass, so the apex is the vertex itself.
        if (bisector.lengthSqr() < 1.0e-9) return corner;
        double theta = turnAngle(p0, corner, pn);
        // Example: a 90-degree turn with anticipation 2 gives 2·tan(22.5 degrees), about 0.83
        // blocks.
        return corner.add(bisector.normalize().scale(anticipation * Math.tan(theta * 0.5 * 0.5)));
    }

    /**
     * Thins a path between anchors. The endpoints, every step with a transition or a non-AIR
     * mode together with its neighbours, and the top of every flown run are always kept; between
     * two kept steps a midpoint is kept only while {@code clear} fails across the span. Returns
     * the path itself when nothing is dropped.
     */
    public static NavPath prune(NavPath path, BiPredicate<NavNode, NavNode> clear) {
        List<NavPath.Step> steps = path.steps();
        int n = steps.size();
        // With fewer than three steps there is nothing between the endpoints to drop.
        if (n < 3) return path;
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        for (int i = 0; i < n; i++) {
            // Neighbours of an anchor are kept too, so the steps leading into and out of a
            // transition or a ground mode survive.
            boolean anchor = steps.get(i).transitionBefore() != null || steps.get(i).node().mode() != MoveMode.AIR;
            if (anchor) {
                keep[i] = true;
                if (i > 0) keep[i - 1] = true;
                if (i < n - 1) keep[i + 1] = true;
            }
        }
        // Ceilings are marked before bisection so they split the spans that get tested.
        keepCeilings(steps, keep);
        int low = 0;
        for (int high = 1; high < n; high++) {
            if (!keep[high]) continue;
            // Only spans with at least one step between two kept steps are tested.
            if (high - low >= 2) bisect(steps, low, high, clear, keep);
            low = high;
        }
        List<NavPath.Step> out = new ArrayList<>();
        for (int i = 0; i < n; i++) if (keep[i]) out.add(steps.get(i));
        // If nothing was dropped the same instance is returned; otherwise a new path carries over
        // the outcome and reach.
        return out.size() == n ? path : new NavPath(List.copyOf(out), path.outcome(), path.reach());
    }

    /** Marks the first and last step at the highest y of every flown (AIR) run. */
    private static void keepCeilings(List<NavPath.Step> steps, boolean[] keep) {
        int n = steps.size();
        int start = -1;
        // The loop runs to n inclusive so a run ending on the last step is still closed.
        for (int i = 0; i <= n; i++) {
            boolean air = i < n && steps.get(i).node().mode() == MoveMode.AIR;
            if (air && start < 0) start = i;
            if (air && i < n) continue;
            if (start >= 0) {
                int top = Integer.MIN_VALUE;
                for (int k = start; k < i; k++) top = Math.max(top, steps.get(k).node().y());
                int first = -1;
                int last = -1;
                for (int k = start; k < i; k++) {
                    if (steps.get(k).node().y() == top) {
                        if (first < 0) first = k;
                        last = k;
                    }
                }
                // first and last are always set, because a run is non-empty and top is one of its
                // y values.
                keep[first] = true;
                keep[last] = true;
                start = -1;
            }
        }
    }

    /**
     * Keep a midpoint of {@code (low,high)} only if {@code clear} fails between the two ends, then
     * recurse on the two halves.
     */
    private static void bisect(List<NavPath.Step> steps, int low, int high, BiPredicate<NavNode, NavNode> clear, boolean[] keep) {
        if (high - low < 2) return;
        // If the span is clear, its interior is left unmarked unless something else already kept
        // it.
        if (clear.test(steps.get(low).node(), steps.get(high).node())) return;
        // Both halves share mid. Example: span 0..8 keeps 4, then tests 0..4 and 4..8.
        int mid = (low + high) / 2;
        keep[mid] = true;
        bisect(steps, low, mid, clear, keep);
        bisect(steps, mid, high, clear, keep);
    }
}
