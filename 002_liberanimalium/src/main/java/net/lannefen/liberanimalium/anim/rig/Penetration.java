/*
 * Resolves overlaps between a sphere and axis-aligned boxes and measures the gaps between them.
 * Most queries go through contact, which clamps the centre onto a box. For edge or corner contacts
 * it drops each axis where a neighbouring box lies just across the seam, so touching boxes act as
 * one surface. sphere repeats push-outs for up to MAX_ROUNDS rounds and re-queries the boxes each
 * round. The depth, clearance and clear checks scan a Solids set once, and the remaining methods
 * are standalone box tests.
 */
package net.lannefen.liberanimalium.anim.rig;

import java.util.List;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Penetration {

    /**
     * Caps the push-out rounds in sphere; a round that moves nothing ends the loop sooner.
     */
    static final int MAX_ROUNDS = 4;
    /**
     * Tolerance for overlaps too shallow to resolve, the probe offset across seams, the margin
     * added by sideways and the shrink used by inside.
     */
    static final double SKIN = 0.001;
    public static final int NO_AXIS = 0;

    private Penetration() {}

    /**
     * Total displacement from sphere, plus the last face the centre was popped through when it
     * started inside a box, coded ±1, ±2, ±3 for the low or high face on x, y, z; the axis is 0
     * when no such pop happened.
     */
    public record Push(Vec3 push, int axis) {

        public static final Push NONE = new Push(Vec3.ZERO, 0);
    }

    /**
     * holds must report whether a box other than the given one contains the point strictly inside
     * it; contact uses this to find covered seams.
     */
    public interface Solids {

        int count();

        AABB box(int index);

        boolean holds(AABB box, double x, double y, double z);
    }

    public static AABB sphereQuery(Vec3 c, double r) {
        return new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r);
    }

    public static Vec3 sphere(Vec3 c, double r, List<AABB> boxes) {
        return sphere(null, c, r, 0, query -> boxes).push();
    }

    /**
     * Each round fetches the boxes around the current position and resolves them in turn, so later
     * boxes see earlier pushes. A surface overlap moves the centre along the contact vector until
     * it is r from the nearest point. A centre inside a box leaves through a face from exitAxis,
     * which tries the face crossed along from→c first, then prefer.
     */
    public static Push sphere(Vec3 from, Vec3 c, double r, int prefer,
                              Function<AABB, List<AABB>> boxesFor) {
        Vec3 at = c;
        int axis = 0;
        for (int round = 0; round < MAX_ROUNDS; round++) {
            List<AABB> boxes = boxesFor.apply(sphereQuery(at, r));
            boolean moved = false;
            for (AABB box : boxes) {
                double[] d = contact(box, at, r, boxes);
                if (d == INTERNAL) {
                    continue;
                }
                if (d != null) {
                    double dist = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                    // Overlaps under SKIN are left alone, and this also skips contacts at or
                    // beyond r.
                    if (dist >= r - SKIN) {
                        continue;
                    }
                    // Puts the centre exactly r from the contact point: r = 0.5 and dist = 0.3
                    // give k ≈ 0.667, which moves the centre a further 0.2 along d.
                    double k = (r - dist) / dist;
                    at = new Vec3(at.x + d[0] * k, at.y + d[1] * k, at.z + d[2] * k);
                    moved = true;
                } else {
                    // centre is inside the box: pop it out through a free face
                    int exit = exitAxis(box, at, r, from, prefer, boxesFor);
                    at = throughFace(box, at, r, exit);
                    axis = exit;
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        Vec3 push = at.subtract(c);
        return push.lengthSqr() == 0.0 ? Push.NONE : new Push(push, axis);
    }

    static double[] contact(AABB box, Vec3 at, double r, List<AABB> boxes) {
        return contact(box, at, r, of(boxes));
    }

    /**
     * Wraps the list without copying it. holds tests by identity, so an equal but distinct box
     * still counts as a neighbour, and it uses strict bounds, so a point on a face is not held.
     */
    public static Solids of(List<AABB> boxes) {
        return new Solids() {
            @Override public int count() {
                return boxes.size();
            }
            @Override public AABB box(int k) {
                return boxes.get(k);
            }
            @Override public boolean holds(AABB box, double qx, double qy, double qz) {
                for (AABB other : boxes) {
                    if (other != box && other.minX < qx && qx < other.maxX && other.minY < qy && qy < other.maxY
                            && other.minZ < qz && qz < other.maxZ) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Returns the vector from the nearest box point to the centre, null when the centre is within
     * the closed box, and INTERNAL when every clamped axis leads into a neighbour. Contacts at or
     * beyond r and one-axis face contacts return as they are. Otherwise each clamped axis whose
     * across probe is held gets zeroed. For box [0,1]³, centre (1.2, 1.1, 0.5) and r = 0.3 the
     * vector is (0.2, 0.1, 0); a neighbour on +x holding (1.001, 0.999, 0.5) turns it into (0,
     * 0.1, 0), a top-face contact.
     */
    static double[] contact(AABB box, Vec3 at, double r, Solids boxes) {
        double cx = Mth.clamp(at.x, box.minX, box.maxX);
        double cy = Mth.clamp(at.y, box.minY, box.maxY);
        double cz = Mth.clamp(at.z, box.minZ, box.maxZ);
        double dx = at.x - cx;
        double dy = at.y - cy;
        double dz = at.z - cz;
        if (dx == 0 && dy == 0 && dz == 0) {
            return null;
        }
        if (dx * dx + dy * dy + dz * dz >= r * r) {
            return new double[] {dx, dy, dz};
        }
        int clamped = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
        if (clamped == 1) {
            return new double[] {dx, dy, dz};
        }
        boolean ix = dx != 0 && across(box, cx, cy, cz, dx, dy, dz, 0, boxes);
        boolean iy = dy != 0 && across(box, cx, cy, cz, dx, dy, dz, 1, boxes);
        boolean iz = dz != 0 && across(box, cx, cy, cz, dx, dy, dz, 2, boxes);
        if (ix) {
            dx = 0;
        }
        if (iy) {
            dy = 0;
        }
        if (iz) {
            dz = 0;
        }
        return dx == 0 && dy == 0 && dz == 0 ? INTERNAL : new double[] {dx, dy, dz};
    }

    static boolean across(AABB box, double cx, double cy, double cz, double dx, double dy, double dz, int axis,
                          List<AABB> boxes) {
        return across(box, cx, cy, cz, dx, dy, dz, axis, of(boxes));
    }

    /**
     * The probe sits SKIN past the contact point along the tested axis, toward the centre, and
     * SKIN back inside the box on the other clamped axes, so it lies just across that one seam.
     */
    static boolean across(AABB box, double cx, double cy, double cz, double dx, double dy, double dz, int axis,
                          Solids boxes) {
        double qx = cx;
        double qy = cy;
        double qz = cz;
        if (axis == 0) {
            qx += Math.signum(dx) * SKIN;
        } else if (dx != 0) {
            qx -= Math.signum(dx) * SKIN;
        }
        if (axis == 1) {
            qy += Math.signum(dy) * SKIN;
        } else if (dy != 0) {
            qy -= Math.signum(dy) * SKIN;
        }
        if (axis == 2) {
            qz += Math.signum(dz) * SKIN;
        } else if (dz != 0) {
            qz -= Math.signum(dz) * SKIN;
        }
        return boxes.holds(box, qx, qy, qz);
    }

    // Contact sentinel: the nearest point lies on a seam covered by neighbouring boxes.
    static final double[] INTERNAL = new double[3];

    /**
     * Inset applied to every face in segmentCrosses, so segments that run along or graze shared
     * faces do not count.
     */
    static final double SEAM = 0.001;

    public static double clearance(Vec3 c, double r, double far, List<AABB> boxes, Vec3 heading) {
        return clearance(c, r, far, of(boxes), heading);
    }

    /**
     * Starts at far, so the result never exceeds it, and a centre inside a box gives -r. An
     * infinite radius makes contact apply the seam analysis at any distance. With a heading, boxes
     * the sphere is not approaching are skipped. Example: r = 0.5 and a facing box 1.2 away give
     * 0.7.
     */
    public static double clearance(Vec3 c, double r, double far, Solids boxes, Vec3 heading) {
        double best = far;
        int n = boxes.count();
        for (int k = 0; k < n; k++) {
            AABB box = boxes.box(k);
            double[] d = contact(box, c, Double.POSITIVE_INFINITY, boxes);
            if (d == INTERNAL) {
                continue;
            }
            if (d != null && receding(d, heading)) {
                continue;
            }
            double gap = d == null ? -r : Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) - r;
            best = Math.min(best, gap);
        }
        return best;
    }

    /**
     * d points from the box to the centre, so a dot product at or above zero means moving away or
     * sideways. The threshold scales with both lengths to absorb rounding, and a null heading
     * never counts as receding.
     */
    static boolean receding(double[] d, Vec3 heading) {
        if (heading == null) {
            return false;
        }
        double dot = d[0] * heading.x + d[1] * heading.y + d[2] * heading.z;
        return dot >= -1e-9 * Math.sqrt((d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) * heading.lengthSqr());
    }

    public static boolean sphereOverlaps(Vec3 c, double r, List<AABB> boxes) {
        return sphereDepth(c, r, boxes) > SKIN;
    }

    public static boolean segmentCrosses(Vec3 a, Vec3 b, List<AABB> boxes) {
        return segmentCrosses(a, b, of(boxes));
    }

    /**
     * Each box is shrunk by SEAM and skipped if it lies outside the segment's bounds. The rest are
     * clipped by the slab method to entry and exit parameters in [0,1], where touching without
     * overlap is a miss. A segment entering from outside (tEnter > 0) crosses. A segment starting
     * inside crosses only if it leaves before b through a face other than the one nearest a, so
     * stepping back out the near side, or staying inside, does not count.
     */
    public static boolean segmentCrosses(Vec3 a, Vec3 b, Solids boxes) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        double[] a3 = new double[] {a.x, a.y, a.z};
        double[] d3 = new double[] {dx, dy, dz};
        double[] lo = new double[3];
        double[] hi = new double[3];
        double minX = Math.min(a.x, b.x);
        double maxX = Math.max(a.x, b.x);
        double minY = Math.min(a.y, b.y);
        double maxY = Math.max(a.y, b.y);
        double minZ = Math.min(a.z, b.z);
        double maxZ = Math.max(a.z, b.z);
        int n = boxes.count();
        for (int q = 0; q < n; q++) {
            AABB box = boxes.box(q);
            lo[0] = box.minX + SEAM;
            lo[1] = box.minY + SEAM;
            lo[2] = box.minZ + SEAM;
            hi[0] = box.maxX - SEAM;
            hi[1] = box.maxY - SEAM;
            hi[2] = box.maxZ - SEAM;
            if (maxX <= lo[0] || minX >= hi[0] || maxY <= lo[1] || minY >= hi[1]
                    || maxZ <= lo[2] || minZ >= hi[2]) {
                continue;
            }
            double tEnter = 0;
            double tExit = 1;
            boolean miss = false;
            for (int k = 0; k < 3 && !miss; k++) {
                if (Math.abs(d3[k]) < 1e-12) {
                    if (a3[k] <= lo[k] || a3[k] >= hi[k]) {
                        miss = true;
                    }
                    continue;
                }
                double t0 = (lo[k] - a3[k]) / d3[k];
                double t1 = (hi[k] - a3[k]) / d3[k];
                if (t0 > t1) {
                    double s = t0;
                    t0 = t1;
                    t1 = s;
                }
                tEnter = Math.max(tEnter, t0);
                tExit = Math.min(tExit, t1);
                if (tEnter >= tExit) {
                    miss = true;
                }
            }
            if (miss) {
                continue;
            }
            if (tEnter > 0) {
                return true;
            }
            if (tExit < 1) {
                int nearest = -1;
                double nearestGap = Double.POSITIVE_INFINITY;
                for (int k = 0; k < 3; k++) {
                    double gapLo = a3[k] - lo[k];
                    double gapHi = hi[k] - a3[k];
                    if (gapLo < nearestGap) {
                        nearestGap = gapLo;
                        nearest = 2 * k;
                    }
                    if (gapHi < nearestGap) {
                        nearestGap = gapHi;
                        nearest = 2 * k + 1;
                    }
                }
                double x = a3[0] + dx * tExit;
                double y = a3[1] + dy * tExit;
                double z = a3[2] + dz * tExit;
                double[] at = new double[] {x, y, z};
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

    public static double signedDepth(Vec3 c, double r, double far, List<AABB> boxes) {
        return signedDepth(c, r, far, of(boxes));
    }

    /**
     * Returns the positive depth when the sphere overlaps, otherwise minus the clearance, which
     * bottoms out at -far: r = 0.5 with the nearest face 0.8 away gives -0.3.
     */
    public static double signedDepth(Vec3 c, double r, double far, Solids boxes) {
        double deep = sphereDepth(c, r, boxes);
        return deep > 0 ? deep : -clearance(c, r, far, boxes, null);
    }

    public static boolean clear(Vec3 c, double r, List<AABB> boxes) {
        return clear(c, r, of(boxes));
    }

    /**
     * The first pass rejects a centre on or inside a box; for boxes nearer than r it uses contact,
     * so covered seams are ignored. The second pass takes boxes with an offset within r plus a
     * small tolerance. Where every larger offset crosses a covered seam, it reruns contact with an
     * infinite radius, because dropping those axes can leave a face within r even though the edge
     * or corner is farther away.
     */
    public static boolean clear(Vec3 c, double r, Solids boxes) {
        double rr = r * r;
        int n = boxes.count();
        for (int k = 0; k < n; k++) {
            AABB box = boxes.box(k);
            double dx = c.x - Mth.clamp(c.x, box.minX, box.maxX);
            double dy = c.y - Mth.clamp(c.y, box.minY, box.maxY);
            double dz = c.z - Mth.clamp(c.z, box.minZ, box.maxZ);
            if (dx == 0 && dy == 0 && dz == 0) {
                return false;
            }
            double sum = dx * dx + dy * dy + dz * dz;
            if (sum >= rr) {
                if (r - Math.sqrt(sum) > 0) {
                    return false;
                }
                continue;
            }
            double[] d = contact(box, c, r, boxes);
            if (d != INTERNAL && r - Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) > 0) {
                return false;
            }
        }
        double past = r + 1e-9 * (1.0 + r);
        for (int k = 0; k < n; k++) {
            AABB box = boxes.box(k);
            double cx = Mth.clamp(c.x, box.minX, box.maxX);
            double cy = Mth.clamp(c.y, box.minY, box.maxY);
            double cz = Mth.clamp(c.z, box.minZ, box.maxZ);
            double dx = c.x - cx;
            double dy = c.y - cy;
            double dz = c.z - cz;
            double least = Double.POSITIVE_INFINITY;
            if (dx != 0) {
                least = Math.abs(dx);
            }
            if (dy != 0) {
                least = Math.min(least, Math.abs(dy));
            }
            if (dz != 0) {
                least = Math.min(least, Math.abs(dz));
            }
            if (least > past) {
                continue;
            }
            int clamped = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
            if (clamped < 2
                    || ((!(Math.abs(dx) > past) || across(box, cx, cy, cz, dx, dy, dz, 0, boxes))
                    && (!(Math.abs(dy) > past) || across(box, cx, cy, cz, dx, dy, dz, 1, boxes))
                    && (!(Math.abs(dz) > past) || across(box, cx, cy, cz, dx, dy, dz, 2, boxes)))) {
                double[] d = contact(box, c, Double.POSITIVE_INFINITY, boxes);
                if (d != INTERNAL) {
                    double gap = d == null ? -r
                            : Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) - r;
                    if (gap < 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static double sphereDepth(Vec3 c, double r, List<AABB> boxes) {
        return sphereDepth(c, r, of(boxes));
    }

    /**
     * The result never drops below 0, so contacts beyond r fall out of the max. A centre inside a
     * box counts r plus its distance to the nearest face: r = 0.5 and a face 0.2 away give 0.7.
     */
    public static double sphereDepth(Vec3 c, double r, Solids boxes) {
        double worst = 0;
        int n = boxes.count();
        for (int k = 0; k < n; k++) {
            AABB box = boxes.box(k);
            double[] d = contact(box, c, r, boxes);
            if (d == INTERNAL) {
                continue;
            }
            double depth;
            if (d != null) {
                depth = r - Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            } else {
                double in = Math.min(Math.min(Math.min(c.x - box.minX, box.maxX - c.x),
                        Math.min(c.y - box.minY, box.maxY - c.y)),
                        Math.min(c.z - box.minZ, box.maxZ - c.z));
                depth = r + in;
            }
            worst = Math.max(worst, depth);
        }
        return worst;
    }

    /**
     * The candidates are the face entered along from→at (only when from is outside the box), then
     * prefer, then the fallback faces, nearest first. The first candidate whose exit point is not
     * strictly inside another box wins, and if all are blocked the first candidate is used anyway.
     * Seven slots hold the two leading entries and five fallbacks.
     */
    static int exitAxis(AABB box, Vec3 at, double r, Vec3 from, int prefer,
                        Function<AABB, List<AABB>> boxesFor) {
        int[] order = new int[7];
        int n = 0;
        if (from != null && !contains(box, from)) {
            int entered = entryAxis(box, from, at);
            if (entered != 0) {
                order[n++] = entered;
            }
        }
        if (prefer != 0) {
            order[n++] = prefer;
        }
        // The fallbacks are -x, +x, +y, -z and +z, with their distances in the same order; the low
        // y face is tried only as the entry or preferred face.
        double[] dist = {at.x - box.minX, box.maxX - at.x, box.maxY - at.y, at.z - box.minZ, box.maxZ - at.z};
        int[] faces = {-1, 1, 2, -3, 3};
        for (int a = 0; a < faces.length; a++) {
            int best = -1;
            for (int b = 0; b < faces.length; b++) {
                if (faces[b] != 0 && (best < 0 || dist[b] < dist[best])) {
                    best = b;
                }
            }
            order[n++] = faces[best];
            faces[best] = 0;
        }
        for (int k = 0; k < n; k++) {
            Vec3 out = throughFace(box, at, r, order[k]);
            boolean open = true;
            for (AABB other : boxesFor.apply(sphereQuery(out, SKIN))) {
                if (other != box && contains(other, out)) {
                    open = false;
                    break;
                }
            }
            if (open) {
                return order[k];
            }
        }
        return order[0];
    }

    private static boolean contains(AABB box, Vec3 p) {
        return box.minX < p.x && p.x < box.maxX
                && box.minY < p.y && p.y < box.maxY
                && box.minZ < p.z && p.z < box.maxZ;
    }

    /**
     * Runs a slab test of from→to against the closed box and returns the face of the axis entered
     * last, negative for a low face reached while moving in the positive direction. It returns 0
     * if the segment misses, reaches the box only past to, or does not move.
     */
    static int entryAxis(AABB box, Vec3 from, Vec3 to) {
        double enter = Double.NEGATIVE_INFINITY;
        double leave = Double.POSITIVE_INFINITY;
        int axis = 0;
        double[] f = {from.x, from.y, from.z};
        double[] t = {to.x, to.y, to.z};
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        for (int a = 0; a < 3; a++) {
            double d = t[a] - f[a];
            if (Math.abs(d) < 1e-12) {
                if (f[a] < lo[a] || f[a] > hi[a]) {
                    return 0;
                }
                continue;
            }
            double t0 = (lo[a] - f[a]) / d;
            double t1 = (hi[a] - f[a]) / d;
            int face = d > 0 ? -(a + 1) : a + 1;
            if (t0 > t1) {
                double s = t0;
                t0 = t1;
                t1 = s;
            }
            if (t0 > enter) {
                enter = t0;
                axis = face;
            }
            leave = Math.min(leave, t1);
        }
        return enter <= leave && enter <= 1.0 ? axis : 0;
    }

    /**
     * Places the centre r beyond the face and keeps the other coordinates; any code other than -1,
     * 1, -2, 2 or -3 maps to the high z face.
     */
    static Vec3 throughFace(AABB box, Vec3 at, double r, int axis) {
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
     * Finds the smallest horizontal shift, plus SKIN, that clears the sphere's bounding cube from
     * the box; ties go to the earlier of west, east, north and south. With c.x = 0.8, r = 0.5 and
     * box minX = 1, the west shift is 0.301.
     */
    public static Vec3 sideways(Vec3 c, double r, AABB box) {
        if (box.minX >= c.x + r || box.maxX <= c.x - r || box.minY >= c.y + r || box.maxY <= c.y - r
                || box.minZ >= c.z + r || box.maxZ <= c.z - r) {
            return Vec3.ZERO;
        }
        double west = c.x + r - box.minX + SKIN;
        double east = box.maxX - (c.x - r) + SKIN;
        double north = c.z + r - box.minZ + SKIN;
        double south = box.maxZ - (c.z - r) + SKIN;
        double best = west;
        Vec3 push = new Vec3(-west, 0, 0);
        if (east < best) {
            best = east;
            push = new Vec3(east, 0, 0);
        }
        if (north < best) {
            best = north;
            push = new Vec3(0, 0, -north);
        }
        if (south < best) {
            push = new Vec3(0, 0, south);
        }
        return push;
    }

    public static boolean overlaps(Vec3 c, double r, List<AABB> boxes) {
        return overlaps(c, r, r, boxes);
    }

    /**
     * hx is the half-width on x and z and hy the half-height on y; inside shrinks the test box by
     * SKIN so faces that only touch do not overlap.
     */
    public static boolean overlaps(Vec3 c, double hx, double hy, List<AABB> boxes) {
        for (AABB box : boxes) {
            if (inside(box, c, hx, hy)) {
                return true;
            }
        }
        return false;
    }

    static boolean inside(AABB box, Vec3 c, double hx, double hy) {
        return box.minX < c.x + hx - SKIN && box.maxX > c.x - hx + SKIN
                && box.minY < c.y + hy - SKIN && box.maxY > c.y - hy + SKIN
                && box.minZ < c.z + hx - SKIN && box.maxZ > c.z - hx + SKIN;
    }
}
