package net.lannefen.liberanimalium.attack.data.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Keyframed size/alpha across a particle's life. A curve is a list of {@code [t, value]} points in
 * ascending {@code t}; sampling clamps past the ends and lerps between points, so {@code [[0,0.2],[1,0.9]]}
 * is a linear ramp. Absent channel = constant ({@code size} uses the caller's fallback, {@code alpha} 1.0).
 */
public record CurveSet(Optional<Curve> size, Optional<Curve> alpha) {

    /**
     * Codec default for absent curves: with both channels empty, sizeAt returns the caller's
     * fallback and alphaAt returns 1.0.
     */
    public static final CurveSet NONE = new CurveSet(Optional.empty(), Optional.empty());

    public static final Codec<CurveSet> CODEC = RecordCodecBuilder.create(i -> i.group(
            Curve.CODEC.optionalFieldOf("size").forGetter(CurveSet::size),
            Curve.CODEC.optionalFieldOf("alpha").forGetter(CurveSet::alpha)
    ).apply(i, CurveSet::new));

    public boolean isEmpty() {
        return size.isEmpty() && alpha.isEmpty();
    }

    /** Size multiplier at life-fraction {@code t}; {@code fallback} when no size curve is authored. */
    public float sizeAt(float t, float fallback) {
        return size.map(c -> c.at(t)).orElse(fallback);
    }

    /** Alpha at life-fraction {@code t}; 1.0 when no alpha curve is authored. */
    public float alphaAt(float t) {
        return alpha.map(c -> c.at(t)).orElse(1.0F);
    }

    public record Curve(List<Point> points) {

        public static final Codec<Curve> CODEC = Codec.FLOAT.listOf().listOf()
                .comapFlatMap(Curve::decode, Curve::encode);

        private static DataResult<Curve> decode(List<List<Float>> raw) {
            // Rejecting an empty list means a decoded curve always has at least one point.
            if (raw.isEmpty()) return DataResult.error(() -> "curve has no points");
            List<Point> out = new ArrayList<>(raw.size());
            float last = Float.NEGATIVE_INFINITY;
            for (List<Float> p : raw) {
                // Each point must be exactly two floats; any other length fails the whole curve.
                if (p.size() != 2) return DataResult.error(() -> "curve point must be [t, value]");
                float t = p.get(0);
                // Only a decrease fails, so equal t values pass and form a step. Starting last at
                // negative infinity lets any first t through.
                if (t < last) return DataResult.error(() -> "curve points must ascend in t");
                last = t;
                out.add(new Point(t, p.get(1)));
            }
            return DataResult.success(new Curve(List.copyOf(out)));
        }

        private static List<List<Float>> encode(Curve c) {
            List<List<Float>> out = new ArrayList<>(c.points.size());
            for (Point p : c.points) out.add(List.of(p.t, p.v));
            return out;
        }

        /** Samples at {@code t} in [0,1][unitless]: clamps outside the point range, lerps between neighbours. */
        public float at(float t) {
            // Only reachable through the constructor, since decode refuses empty curves.
            if (points.isEmpty()) return 1.0F;
            Point first = points.get(0);
            if (t <= first.t) return first.v;
            Point last = points.get(points.size() - 1);
            if (t >= last.t) return last.v;
            for (int i = 1; i < points.size(); i++) {
                Point b = points.get(i);
                if (t > b.t) continue;
                Point a = points.get(i - 1);
                float span = b.t - a.t;
                // For two points at the same t, the later value is returned, so the curve jumps
                // instead of dividing by zero.
                if (span <= 1.0e-6F) return b.v;
                // Example: [[0,0.2],[1,0.9]] at t 0.5 gives 0.2 + 0.7 * 0.5 = 0.55.
                float f = (t - a.t) / span;
                return a.v + (b.v - a.v) * f;
            }
            return last.v;
        }

        /** Largest point value, never below 0. */
        public float peak() {
            // Starting at 0 means an empty or all-negative curve peaks at 0.
            float m = 0.0F;
            for (Point p : points) m = Math.max(m, p.v);
            return m;
        }

        // ── Non-destructive edits: each returns a new curve. ──

        /** A copy with point {@code index} replaced by {@code (t, v)}, kept sorted by t. */
        public Curve withPoint(int index, float t, float v) {
            List<Point> next = new ArrayList<>(points);
            next.set(index, new Point(t, v));
            // List.sort is stable, so the edited point stays in order among points of equal t, but
            // its index may change after the sort.
            next.sort((a, b) -> Float.compare(a.t, b.t));
            return new Curve(List.copyOf(next));
        }

        /** A copy with a point inserted at {@code (t, v)}. */
        public Curve added(float t, float v) {
            List<Point> next = new ArrayList<>(points);
            next.add(new Point(t, v));
            // The stable sort places the new point after any existing points with the same t.
            next.sort((a, b) -> Float.compare(a.t, b.t));
            return new Curve(List.copyOf(next));
        }

        /** A copy with point {@code index} removed; refuses to empty the curve (no-op at one point). */
        public Curve removed(int index) {
            if (points.size() <= 1) return this;
            List<Point> next = new ArrayList<>(points);
            // Removal keeps the remaining order, so no re-sort is needed.
            next.remove(index);
            return new Curve(List.copyOf(next));
        }

        /** A two-point linear curve from {@code from} at 0 to {@code to} at 1. */
        public static Curve ramp(float from, float to) {
            return new Curve(List.of(new Point(0.0F, from), new Point(1.0F, to)));
        }
    }

    /** One keyframe: {@code v} at life-fraction {@code t}. */
    public record Point(float t, float v) {}
}
