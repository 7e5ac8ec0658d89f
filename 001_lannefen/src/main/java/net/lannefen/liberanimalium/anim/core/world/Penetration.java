package net.lannefen.liberanimalium.anim.core.world;

import java.util.List;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.GameMath;
import net.lannefen.liberanimalium.anim.core.math.Vec3;

/**
 * Sphere-vs-box separation and overlap queries: pushing a ball out of a set of
 * axis-aligned boxes, measuring its depth or clearance, and testing segments
 * against the boxes.
 */
public final class Penetration {

    private Penetration() {}

    /**
     * The push that moves the ball out of the boxes, and the face it last left
     * a box interior through.
     *
     * @param axis signed face: {@code +/-1} for x, {@code +/-2} for y,
     *     {@code +/-3} for z, {@link #NO_AXIS} when no box interior was left
     */
    public record Push(Vec3 push, int axis) {

        /** Nothing to undo, no surface met. */
        public static final Push NONE = new Push(Vec3.ZERO, NO_AXIS);
    }

    /** Box set queried by index and by point containment. */
    public interface Solids {
        int count();

        Box box(int index);

        boolean holds(Box except, double x, double y, double z);
    }

    /** No face. */
    public static final int NO_AXIS = 0;

    /** Upper bound on separation rounds. */
    static final int MAX_ROUNDS = 4;

    /** Separations smaller than this are float dust, not overlap. */
    static final double SKIN = 1.0e-3;

    /** Axis-aligned cube bounding a ball of radius {@code r} about {@code c}. */
    public static Box sphereQuery(Vec3 c, double r) {
        return new Box(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r);
    }

    /**
     * Displacement that moves the ball out of {@code boxes}; zero when it
     * overlaps nothing.
     */
    public static Vec3 sphere(Vec3 c, double r, List<Box> boxes) {
        // The same list serves every round and every open-face check. With no start point and no
        // preference, an inside centre leaves through the nearest non-bottom face that lands in no
        // other box.
        return sphere(null, c, r, NO_AXIS, query -> boxes).push();
    }

    /**
     * As {@link #sphere(Vec3, double, List)}, fetching the boxes around the
     * ball each round. A centre inside a box leaves it through the face it
     * entered by from {@code from}, then {@code prefer}, then the nearest open
     * face.
     */
    public static Push sphere(Vec3 from, Vec3 c, double r, int prefer,
            Function<Box, List<Box>> boxesFor) {
        Vec3 at = c;
        int axis = NO_AXIS;
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Boxes are fetched once per round, around the centre as it stood at the round's
            // start. Pushes made later in the round are tested against that same list, and the
            // next round fetches again.
            List<Box> boxes = boxesFor.apply(sphereQuery(at, r));
            boolean moved = false;
            for (Box box : boxes) {
                double[] d = contact(box, at, r, boxes);
                // Every exposed direction of this contact leads into a neighbour, so any push
                // would go into that neighbour.
                if (d == INTERNAL) {
                    continue;
                }
                if (d != null) {
                    double dist = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                    // Contacts shallower than SKIN are left alone so rounds don't chase float
                    // noise. dist is non-zero here because null and all-zero results were handled
                    // above.
                    if (dist >= r - SKIN) {
                        continue;
                    }
                    // k scales d so the centre ends exactly r from the contact point: r = 0.5 and
                    // dist = 0.3 give k ≈ 0.667, a push of 0.2.
                    double k = (r - dist) / dist;
                    at = new Vec3(at.x + d[0] * k, at.y + d[1] * k, at.z + d[2] * k);
                    moved = true;
                    continue;
                }
                // centre inside: push out through the face it would exit by
                int exit = exitAxis(box, at, r, from, prefer, boxesFor);
                at = throughFace(box, at, r, exit);
                // Only the last through-face exit is reported; pushes off a sphere-surface contact
                // leave axis unchanged.
                axis = exit;
                moved = true;
            }
            // The loop stops early once a round moves nothing. After MAX_ROUNDS the ball may still
            // overlap.
            if (!moved) {
                break;
            }
        }
        Vec3 push = at.subtract(c);
        // A net displacement of exactly zero becomes NONE, dropping any axis.
        return push.lengthSqr() == 0.0 ? Push.NONE : new Push(push, axis);
    }

    /**
     * Vector from the nearest point of {@code box} to the centre, or
     * {@code null} when the centre is inside the box. Within reach of the
     * ball, components whose face leads into another of {@code boxes} are
     * dropped; {@link #INTERNAL} when none is left.
     */
    static double[] contact(Box box, Vec3 at, double r, List<Box> boxes) {
        return contact(box, at, r, of(boxes));
    }

    /** Wraps a box list as {@link Solids}. */
    public static Solids of(List<Box> boxes) {
        return new Solids() {
            public int count() {
                return boxes.size();
            }

            public Box box(int k) {
                return boxes.get(k);
            }

            public boolean holds(Box box, double qx, double qy, double qz) {
                for (Box other : boxes) {
                    // Exclusion is by reference and the interior is open, so a point exactly on
                    // another box's face is not held.
                    if (other != box
                            && other.minX < qx && qx < other.maxX
                            && other.minY < qy && qy < other.maxY
                            && other.minZ < qz && qz < other.maxZ) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    static double[] contact(Box box, Vec3 at, double r, Solids boxes) {
        double cx = GameMath.clamp(at.x, box.minX, box.maxX);
        double cy = GameMath.clamp(at.y, box.minY, box.maxY);
        double cz = GameMath.clamp(at.z, box.minZ, box.maxZ);
        double dx = at.x - cx;
        double dy = at.y - cy;
        double dz = at.z - cz;
        // The centre lies on or inside the closed box.
        if (dx == 0.0 && dy == 0.0 && dz == 0.0) {
            return null;
        }
        // Beyond reach the raw vector is returned without the neighbour test. Callers that always
        // want the test pass infinite reach.
        if (dx * dx + dy * dy + dz * dz >= r * r) {
            return new double[] {dx, dy, dz};
        }
        // a single clamped axis is a plain face contact; on an edge or corner,
        // drop the directions whose face is covered by a neighbouring box
        int clamped = (dx != 0.0 ? 1 : 0) + (dy != 0.0 ? 1 : 0) + (dz != 0.0 ? 1 : 0);
        if (clamped == 1) {
            return new double[] {dx, dy, dz};
        }
        // Each test sees all original components before any is zeroed, so the order of the three
        // tests has no effect.
        boolean ix = dx != 0.0 && across(box, cx, cy, cz, dx, dy, dz, 0, boxes);
        boolean iy = dy != 0.0 && across(box, cx, cy, cz, dx, dy, dz, 1, boxes);
        boolean iz = dz != 0.0 && across(box, cx, cy, cz, dx, dy, dz, 2, boxes);
        if (ix) {
            dx = 0.0;
        }
        if (iy) {
            dy = 0.0;
        }
        if (iz) {
            dz = 0.0;
        }
        // INTERNAL is recognised by identity only: it must stay unmodified, and a freshly built
        // zero vector would not match it.
        return dx == 0.0 && dy == 0.0 && dz == 0.0 ? INTERNAL : new double[] {dx, dy, dz};
    }

    /**
     * Whether the contact point, nudged past the face on {@code axis} and back
     * inside on the other clamped axes, lies in another box.
     */
    static boolean across(Box box, double cx, double cy, double cz,
            double dx, double dy, double dz, int axis, List<Box> boxes) {
        return across(box, cx, cy, cz, dx, dy, dz, axis, of(boxes));
    }

    static boolean across(Box box, double cx, double cy, double cz,
            double dx, double dy, double dz, int axis, Solids boxes) {
        double qx = cx;
        double qy = cy;
        double qz = cz;
        if (axis == 0) {
            // With dx > 0, dy > 0 and axis 0, the probe is (cx + SKIN, cy - SKIN, cz). That is
            // just past the +x face but back inside on y, so only a box lying against that face is
            // found.
            qx += Math.signum(dx) * SKIN;
        } else if (dx != 0.0) {
            qx -= Math.signum(dx) * SKIN;
        }
        if (axis == 1) {
            qy += Math.signum(dy) * SKIN;
        } else if (dy != 0.0) {
            qy -= Math.signum(dy) * SKIN;
        }
        if (axis == 2) {
            qz += Math.signum(dz) * SKIN;
        } else if (dz != 0.0) {
            qz -= Math.signum(dz) * SKIN;
        }
        return boxes.holds(box, qx, qy, qz);
    }

    /** Contact whose every exposed direction leads into a neighbouring box. */
    static final double[] INTERNAL = new double[3];

    /** Inset applied to boxes before segment tests. */
    static final double SEAM = 0.001;

    /**
     * Smallest gap between the ball's surface and the boxes, capped at
     * {@code far}; negative radius for a centre inside a box. Contacts that
     * {@code heading} moves away from are ignored.
     */
    public static double clearance(Vec3 c, double r, double far, List<Box> boxes,
            Vec3 heading) {
        return clearance(c, r, far, of(boxes), heading);
    }

    public static double clearance(Vec3 c, double r, double far, Solids boxes, Vec3 heading) {
        double best = far;
        int n = boxes.count();
        for (int k = 0; k < n; k++) {
            Box box = boxes.box(k);
            // With infinite reach the squared test in contact never passes, so edge and corner
            // contacts always get the neighbour test.
            double[] d = contact(box, c, Double.POSITIVE_INFINITY, boxes);
            // A centre inside a box is never skipped as receding.
            if (d == INTERNAL || (d != null && receding(d, heading))) {
                continue;
            }
            double gap = d == null
                    ? -r
                    : Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) - r;
            // best starts at far, so the result never exceeds far.
            best = Math.min(best, gap);
        }
        return best;
    }

    /**
     * Whether {@code heading} does not point toward the box along {@code d};
     * tangent headings count as receding. Never true without a heading.
     */
    static boolean receding(double[] d, Vec3 heading) {
        if (heading == null) {
            return false;
        }
        double dot = d[0] * heading.x + d[1] * heading.y + d[2] * heading.z;
        // The tolerance scales with both lengths, so only the direction matters. A zero-length
        // heading makes the bound zero, and every contact then counts as receding.
        return dot >= -1.0e-9 * Math.sqrt((d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
                * heading.lengthSqr());
    }

    /** True iff the ball sinks deeper than {@link #SKIN} into one of {@code boxes}. */
    public static boolean sphereOverlaps(Vec3 c, double r, List<Box> boxes) {
        return sphereDepth(c, r, boxes) > SKIN;
    }

    /**
     * Does the segment {@code from} to {@code to} pass through one of the
     * boxes, shrunk by {@link #SEAM}? A segment that starts inside a box only
     * counts when it leaves through a face other than the one nearest its
     * start.
     */
    public static boolean segmentCrosses(Vec3 from, Vec3 to, List<Box> boxes) {
        return segmentCrosses(from, to, of(boxes));
    }

    public static boolean segmentCrosses(Vec3 from, Vec3 to, Solids boxes) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double[] a = {from.x, from.y, from.z};
        double[] d = {dx, dy, dz};
        double[] lo = new double[3];
        double[] hi = new double[3];
        // bounds of the segment, to skip boxes it cannot reach
        double minX = Math.min(from.x, to.x);
        double maxX = Math.max(from.x, to.x);
        double minY = Math.min(from.y, to.y);
        double maxY = Math.max(from.y, to.y);
        double minZ = Math.min(from.z, to.z);
        double maxZ = Math.max(from.z, to.z);

        int n = boxes.count();
        for (int i = 0; i < n; i++) {
            Box box = boxes.box(i);
            lo[0] = box.minX + SEAM;
            lo[1] = box.minY + SEAM;
            lo[2] = box.minZ + SEAM;
            hi[0] = box.maxX - SEAM;
            hi[1] = box.maxY - SEAM;
            hi[2] = box.maxZ - SEAM;

            // Comparisons are strict, so a segment that only touches the inset box is skipped.
            if (maxX <= lo[0] || minX >= hi[0]
                    || maxY <= lo[1] || minY >= hi[1]
                    || maxZ <= lo[2] || minZ >= hi[2]) {
                continue;
            }
            double tEnter = 0.0;
            double tExit = 1.0;
            boolean miss = false;
            for (int k = 0; k < 3 && !miss; k++) {
                // A near-zero component is treated as parallel, and the segment must then lie
                // strictly within that slab. A zero-length segment takes this path on every axis;
                // it either misses or is inside at both ends, so it never counts.
                if (Math.abs(d[k]) < 1.0e-12) {
                    if (a[k] <= lo[k] || a[k] >= hi[k]) {
                        miss = true;
                    }
                } else {
                    double t0 = (lo[k] - a[k]) / d[k];
                    double t1 = (hi[k] - a[k]) / d[k];
                    if (t0 > t1) {
                        double s = t0;
                        t0 = t1;
                        t1 = s;
                    }
                    tEnter = Math.max(tEnter, t0);
                    tExit = Math.min(tExit, t1);
                    // Equal entry and exit times, a graze along an edge, count as a miss.
                    if (tEnter >= tExit) {
                        miss = true;
                    }
                }
            }
            if (miss) {
                continue;
            }
            // entered from outside
            if (tEnter > 0.0) {
                return true;
            }
            // started inside and leaves: a crossing unless it exits through the
            // face nearest its start
            if (tExit < 1.0) {
                int nearest = -1;
                double nearestGap = Double.POSITIVE_INFINITY;
                for (int k = 0; k < 3; k++) {
                    double gapLo = a[k] - lo[k];
                    double gapHi = hi[k] - a[k];
                    if (gapLo < nearestGap) {
                        nearestGap = gapLo;
                        // Face codes are 2k for the low face and 2k + 1 for the high face of axis
                        // k. Strict < lets earlier axes and low faces win ties, in both searches
                        // alike.
                        nearest = 2 * k;
                    }
                    if (gapHi < nearestGap) {
                        nearestGap = gapHi;
                        nearest = 2 * k + 1;
                    }
                }
                double x = a[0] + dx * tExit;
                double y = a[1] + dy * tExit;
                double z = a[2] + dz * tExit;
                double[] at = {x, y, z};
                int exit = -1;
                double exitGap = Double.POSITIVE_INFINITY;
                for (int k = 0; k < 3; k++) {
                    if (Math.abs(at[k] - lo[k]) < exitGap) {
                        exitGap = Math.abs(at[k] - lo[k]);
                        exit = 2 * k;
                    }
                    if (Math.abs(at[k] - hi[k]) < exitGap) {
                        exitGap = Math.abs(at[k] - hi[k]);
                        exit = 2 * k + 1;
                    }
                }
                if (exit != nearest) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@link #sphereDepth} when the ball penetrates, otherwise the negated
     * {@link #clearance}.
     */
    public static double signedDepth(Vec3 c, double r, double far, List<Box> boxes) {
        return signedDepth(c, r, far, of(boxes));
    }

    public static double signedDepth(Vec3 c, double r, double far, Solids boxes) {
        double deep = sphereDepth(c, r, boxes);
        // Penetration wins. Otherwise the clearance is negated, so the result is at least -far,
        // and without a heading no contact is skipped.
        return deep > 0.0 ? deep : -clearance(c, r, far, boxes, null);
    }

    /** Whether a ball of radius {@code r} at {@code c} touches none of the boxes. */
    public static boolean clear(Vec3 c, double r, List<Box> boxes) {
        return clear(c, r, of(boxes));
    }

    public static boolean clear(Vec3 c, double r, Solids boxes) {
        // first pass: centre inside a box, or a contact within the radius
        double rr = r * r;
        int n = boxes.count();
        for (int k = 0; k < n; k++) {
            Box box = boxes.box(k);
            double dx = c.x - GameMath.clamp(c.x, box.minX, box.maxX);
            double dy = c.y - GameMath.clamp(c.y, box.minY, box.maxY);
            double dz = c.z - GameMath.clamp(c.z, box.minZ, box.maxZ);
            // Any box containing the centre fails at once, whatever its neighbours.
            if (dx == 0.0 && dy == 0.0 && dz == 0.0) {
                return false;
            }
            double sum = dx * dx + dy * dy + dz * dz;
            if (sum >= rr) {
                // The squared and rooted comparisons can disagree by rounding, so the rooted gap
                // decides.
                if (r - Math.sqrt(sum) > 0.0) {
                    return false;
                }
                continue;
            }
            // d cannot be null here because the inside case returned above. Dropping covered
            // components can shorten d below r.
            double[] d = contact(box, c, r, boxes);
            if (d != INTERNAL && r - Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) > 0.0) {
                return false;
            }
        }
        // second pass: boxes with a face within the radius (plus tolerance),
        // measured with unbounded reach
        double past = r + 1.0e-9 * (1.0 + r);
        for (int k = 0; k < n; k++) {
            Box box = boxes.box(k);
            double cx = GameMath.clamp(c.x, box.minX, box.maxX);
            double cy = GameMath.clamp(c.y, box.minY, box.maxY);
            double cz = GameMath.clamp(c.z, box.minZ, box.maxZ);
            double dx = c.x - cx;
            double dy = c.y - cy;
            double dz = c.z - cz;
            double least = Double.POSITIVE_INFINITY;
            if (dx != 0.0) {
                least = Math.abs(dx);
            }
            if (dy != 0.0) {
                least = Math.min(least, Math.abs(dy));
            }
            if (dz != 0.0) {
                least = Math.min(least, Math.abs(dz));
            }
            // Every clamped component lies beyond reach on its own, so whatever dropping leaves
            // stays outside r.
            if (least > past) {
                continue;
            }
            // on an edge or corner, every axis beyond reach must lead into a
            // neighbouring box for the contact to be checked
            if ((dx != 0.0 ? 1 : 0) + (dy != 0.0 ? 1 : 0) + (dz != 0.0 ? 1 : 0) >= 2
                    && !((!(Math.abs(dx) > past) || across(box, cx, cy, cz, dx, dy, dz, 0, boxes))
                            && (!(Math.abs(dy) > past) || across(box, cx, cy, cz, dx, dy, dz, 1, boxes))
                            && (!(Math.abs(dz) > past) || across(box, cx, cy, cz, dx, dy, dz, 2, boxes)))) {
                continue;
            }
            // Suppose r = 0.5, dx = 0.3 and a covered dz = 0.8. The first pass sees a length of
            // about 0.85 and moves on. Here dz is dropped, 0.3 remains, and the ball is not clear.
            double[] d = contact(box, c, Double.POSITIVE_INFINITY, boxes);
            if (d == INTERNAL) {
                continue;
            }
            double gap = d == null
                    ? -r
                    : Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) - r;
            if (gap < 0.0) {
                return false;
            }
        }
        return true;
    }

    /** Deepest penetration of the ball into any of the boxes; 0 when clear. */
    public static double sphereDepth(Vec3 c, double r, List<Box> boxes) {
        return sphereDepth(c, r, of(boxes));
    }

    public static double sphereDepth(Vec3 c, double r, Solids boxes) {
        double worst = 0.0;
        int n = boxes.count();
        for (int k = 0; k < n; k++) {
            Box box = boxes.box(k);
            double[] d = contact(box, c, r, boxes);
            if (d == INTERNAL) {
                continue;
            }
            double depth;
            if (d != null) {
                depth = r - Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            } else {
                // Inside a box the depth counts the nearest of all six faces, bottom included: r =
                // 0.5 with the nearest face 0.2 away gives 0.7.
                double in = Math.min(Math.min(
                        Math.min(c.x - box.minX, box.maxX - c.x),
                        Math.min(c.y - box.minY, box.maxY - c.y)),
                        Math.min(c.z - box.minZ, box.maxZ - c.z));
                depth = r + in;
            }
            // Contacts beyond reach give a negative depth, and worst starts at 0, so the result is
            // never negative.
            worst = Math.max(worst, depth);
        }
        return worst;
    }

    /**
     * Face to leave {@code box} through: the face entered by from
     * {@code from}, then {@code prefer}, then the remaining faces (never the
     * bottom) nearest first. The first whose exit point is in no other box
     * wins; otherwise the first candidate.
     */
    static int exitAxis(Box box, Vec3 at, double r, Vec3 from, int prefer,
            Function<Box, List<Box>> boxesFor) {
        // The array has room for the entry face, the preferred face and the five ranked faces, so
        // a face may appear twice.
        int[] order = new int[7];
        int n = 0;
        // The entry face is used only when from lies outside this box.
        if (from != null && !contains(box, from)) {
            int entered = entryAxis(box, from, at);
            if (entered != NO_AXIS) {
                order[n++] = entered;
            }
        }
        if (prefer != NO_AXIS) {
            order[n++] = prefer;
        }
        // The bottom face (-2) is never ranked; it can still appear as the entry face or as
        // prefer. Entries line up with faces below.
        double[] dist = {
            at.x - box.minX,
            box.maxX - at.x,
            box.maxY - at.y,
            at.z - box.minZ,
            box.maxZ - at.z};
        int[] faces = {-1, 1, 2, -3, 3};
        for (int i = 0; i < faces.length; i++) {
            int best = -1;
            for (int j = 0; j < faces.length; j++) {
                // This is a selection by distance; strict < keeps the listed order on ties.
                if (faces[j] != NO_AXIS && (best < 0 || dist[j] < dist[best])) {
                    best = j;
                }
            }
            order[n++] = faces[best];
            faces[best] = NO_AXIS;
        }
        for (int k = 0; k < n; k++) {
            Vec3 out = throughFace(box, at, r, order[k]);
            boolean open = true;
            // An exit point is open when no other box strictly contains it, so a point on a
            // neighbour's face counts as open.
            for (Box other : boxesFor.apply(sphereQuery(out, SKIN))) {
                if (other != box && contains(other, out)) {
                    open = false;
                    break;
                }
            }
            if (open) {
                return order[k];
            }
        }
        // If every candidate is blocked the first one is still used, and the centre may then land
        // inside another box.
        return order[0];
    }

    private static boolean contains(Box box, Vec3 p) {
        return box.minX < p.x && p.x < box.maxX
                && box.minY < p.y && p.y < box.maxY
                && box.minZ < p.z && p.z < box.maxZ;
    }

    /** Axis of the face the segment enters by, signed by direction; 0 for none. */
    static int entryAxis(Box box, Vec3 from, Vec3 to) {
        double enter = Double.NEGATIVE_INFINITY;
        double leave = Double.POSITIVE_INFINITY;
        int axis = NO_AXIS;
        double[] a = {from.x, from.y, from.z};
        double[] b = {to.x, to.y, to.z};
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        for (int i = 0; i < 3; i++) {
            double d = b[i] - a[i];
            if (Math.abs(d) < 1.0e-12) {
                if (a[i] < lo[i] || a[i] > hi[i]) {
                    return NO_AXIS;
                }
                continue;
            }
            double t0 = (lo[i] - a[i]) / d;
            double t1 = (hi[i] - a[i]) / d;
            // Moving toward +axis enters through the min face, hence the negative sign.
            int face = d > 0.0 ? -(i + 1) : i + 1;
            if (t0 > t1) {
                double s = t0;
                t0 = t1;
                t1 = s;
            }
            // The latest-entering slab decides the face, and ties keep the earlier axis. If every
            // axis is parallel, no face is found.
            if (t0 > enter) {
                enter = t0;
                axis = face;
            }
            leave = Math.min(leave, t1);
        }
        // Bounds are closed, so touching the box counts as entering it.
        return enter <= leave && enter <= 1.0 ? axis : NO_AXIS;
    }

    /** Centre {@code at} moved to a radius past {@code axis}'s face of the box. */
    static Vec3 throughFace(Box box, Vec3 at, double r, int axis) {
        // Any code other than ±1, ±2 and -3, NO_AXIS included, takes the +z branch.
        return switch (axis) {
            case -1 -> new Vec3(box.minX - r, at.y, at.z);
            case 1 -> new Vec3(box.maxX + r, at.y, at.z);
            case -2 -> new Vec3(at.x, box.minY - r, at.z);
            case 2 -> new Vec3(at.x, box.maxY + r, at.z);
            case -3 -> new Vec3(at.x, at.y, box.minZ - r);
            default -> new Vec3(at.x, at.y, box.maxZ + r);
        };
    }

    /**
     * Smallest horizontal push, along x or z, that takes the ball's bounding
     * cube off {@code box}; zero when they don't overlap.
     */
    public static Vec3 sideways(Vec3 c, double r, Box box) {
        // Touching boxes don't overlap. The y axis only decides overlap and is never pushed along.
        if (box.minX >= c.x + r || box.maxX <= c.x - r
                || box.minY >= c.y + r || box.maxY <= c.y - r
                || box.minZ >= c.z + r || box.maxZ <= c.z - r) {
            return Vec3.ZERO;
        }
        // Each amount moves the cube's far side SKIN past that face: c.x = 0, r = 0.5 and minX =
        // 0.3 give west = 0.201. West pushes toward -x and north toward -z.
        double west = c.x + r - box.minX + SKIN;
        double east = box.maxX - (c.x - r) + SKIN;
        double north = c.z + r - box.minZ + SKIN;
        double south = box.maxZ - (c.z - r) + SKIN;
        double best = west;
        Vec3 push = new Vec3(-west, 0.0, 0.0);
        // Ties keep the earlier of west, east, north and south.
        if (east < best) {
            best = east;
            push = new Vec3(east, 0.0, 0.0);
        }
        if (north < best) {
            best = north;
            push = new Vec3(0.0, 0.0, -north);
        }
        if (south < best) {
            push = new Vec3(0.0, 0.0, south);
        }
        return push;
    }

    /** True iff the cube of half-size {@code r} about {@code c} overlaps one of {@code boxes}. */
    public static boolean overlaps(Vec3 c, double r, List<Box> boxes) {
        return overlaps(c, r, r, boxes);
    }

    /**
     * True iff the box of horizontal half-size {@code hx} and vertical
     * half-size {@code hy} about {@code c} overlaps one of {@code boxes} by
     * more than {@link #SKIN}.
     */
    public static boolean overlaps(Vec3 c, double hx, double hy, List<Box> boxes) {
        for (Box box : boxes) {
            if (inside(box, c, hx, hy)) {
                return true;
            }
        }
        return false;
    }

    static boolean inside(Box box, Vec3 c, double hx, double hy) {
        // Each side is shrunk by SKIN, so touching or an overlap of SKIN or less is ignored. The z
        // extent reuses hx.
        return box.minX < c.x + hx - SKIN && box.maxX > c.x - hx + SKIN
                && box.minY < c.y + hy - SKIN && box.maxY > c.y - hy + SKIN
                && box.minZ < c.z + hx - SKIN && box.maxZ > c.z - hx + SKIN;
    }
}
