package net.lannefen.liberanimalium.anim.rig;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The geometry of a leg whose hip, knee and ankle need not lie in a plane.
 * Turning the shank about the knee's hinge moves the foot on a circle, so the
 * foot's distance from the hip is a closed function of the hinge angle.
 */
public final class ZLeg {
    private ZLeg() {}

    /** The widest fold returned by {@link #fold}. */
    public static final float FOLD_MAX = (float) Math.toRadians(80);

    /** How far the straight angle must be from zero before its sign overrides a remembered side. */
    public static final float SIDE_KNOWN = (float) Math.asin(0.2f);

    // Shared scratch objects; not thread-safe.
    private static final Quaternionf Q = new Quaternionf();
    private static final Circle CIRCLE = new Circle();

    private static final class Circle {
        // distance(phi)^2 = k + 2*a*cos(phi - straight), phi about the hinge.
        float k, a, straight;

        /**
         * Splits the shank into its part along the hinge, which the turn leaves alone, and p
         * across it. The foot minus the hip is then w + p·cos(phi) + c·sin(phi). For a unit hinge
         * its squared length is k + 2a·cos(phi − straight).
         */
        Circle of(Vector3fc hip, Vector3fc knee, Vector3fc ankle, Vector3fc foot, Vector3fc hinge) {
            float sx = ankle.x() - knee.x(), sy = ankle.y() - knee.y(), sz = ankle.z() - knee.z();
            float along = sx * hinge.x() + sy * hinge.y() + sz * hinge.z();
            float px = sx - along * hinge.x(), py = sy - along * hinge.y(), pz = sz - along * hinge.z();
            // w is the part of the foot's offset from the hip that the turn does not move.
            float wx = knee.x() + along * hinge.x() + foot.x() - ankle.x() - hip.x();
            float wy = knee.y() + along * hinge.y() + foot.y() - ankle.y() - hip.y();
            float wz = knee.z() + along * hinge.z() + foot.z() - ankle.z() - hip.z();
            // The shank's part across the hinge, turned a quarter about it.
            float cx = hinge.y() * pz - hinge.z() * py, cy = hinge.z() * px - hinge.x() * pz, cz = hinge.x() * py - hinge.y() * px;
            float ca = wx * px + wy * py + wz * pz;
            float sa = wx * cx + wy * cy + wz * cz;
            k = wx * wx + wy * wy + wz * wz + px * px + py * py + pz * pz;
            a = (float) Math.sqrt(ca * ca + sa * sa);
            straight = (float) Math.atan2(sa, ca);
            return this;
        }

        float distance(float phi) {
            return (float) Math.sqrt(Math.max(0, k + 2 * a * (float) Math.cos(phi - straight)));
        }
    }

    /** The side the leg folds to (+1/-1), or [remembered] when the geometry is
     *  degenerate or too close to straight to tell and a side is remembered. */
    public static int side(Vector3fc hip, Vector3fc knee, Vector3fc ankle, Vector3fc foot, Vector3fc hinge, int remembered) {
        Circle c = CIRCLE.of(hip, knee, ankle, foot, hinge);
        // When a is near 0 the distance does not change with the angle, so no side can be read.
        if (c.a < 1e-9f) return remembered;
        // phi = 0 is the current pose, so -straight is how far that pose sits from the straightest
        // one.
        float off = -c.straight;
        // SIDE_KNOWN is asin(0.2) ≈ 0.201 rad. Inside that band a remembered side wins, so a
        // nearly straight leg keeps its side under small changes.
        if (Math.abs(off) < SIDE_KNOWN && remembered != 0) return remembered;
        return off >= 0 ? 1 : -1;
    }

    /** The foot's position after turning the shank by [phi] about [hinge] at the
     *  knee, the foot keeping its offset from the ankle; written into [dest]. */
    public static Vector3f footAt(Vector3fc knee, Vector3fc ankle, Vector3fc foot, Vector3fc hinge, float phi, Vector3f dest) {
        // dest is written before knee, ankle and foot are read again, so it must be none of them.
        Vector3f shank = dest.set(ankle).sub(knee);
        // Q and CIRCLE are shared scratch, so these methods must be called from one thread at a
        // time.
        Q.rotationAxis(phi, hinge).transform(shank);
        return shank.add(knee).add(foot.x() - ankle.x(), foot.y() - ankle.y(), foot.z() - ankle.z());
    }

    /** The hinge angle that puts the foot [distance] from the hip on [side]
     *  (0: the leg's own side), clamped to the longest reach and to FOLD_MAX;
     *  0 when the geometry is degenerate or the current pose already matches. */
    public static float fold(Vector3fc hip, Vector3fc knee, Vector3fc ankle, Vector3fc foot, Vector3fc hinge, float distance, int side) {
        Circle c = CIRCLE.of(hip, knee, ankle, foot, hinge);
        if (c.a < 1e-9f) return 0;
        int own = -c.straight >= 0 ? 1 : -1;
        if (side == 0) side = own;
        // The match test runs only on the leg's own side; a request for the other side still
        // folds.
        if (side == own && Math.abs(c.distance(0) - distance) < 1e-6f) return 0;
        // Farthest reach, at phi = straight.
        float longest = (float) Math.sqrt(c.k + 2 * c.a);
        float d = Math.min(distance, longest);
        // Solves k + 2a·cos(x) = d². Clamping covers a d shorter than the nearest reach sqrt(k −
        // 2a), which gives a half turn.
        float cos = (d * d - c.k) / (2 * c.a);
        float turn = (float) Math.acos(Math.max(-1, Math.min(1, cos)));
        float phi = c.straight + side * turn;
        // Example: k = 5, a = 2, straight = 0 and d² = 5 give cos 0 and turn π/2 ≈ 1.571 rad,
        // which is clamped to FOLD_MAX ≈ 1.396.
        return side > 0 ? Math.min(FOLD_MAX, phi) : Math.max(-FOLD_MAX, phi);
    }

    /** The larger of the foot's current distance from the hip and the circle's farthest reach. */
    public static float longest(Vector3fc hip, Vector3fc knee, Vector3fc ankle, Vector3fc foot, Vector3fc hinge) {
        Circle c = CIRCLE.of(hip, knee, ankle, foot, hinge);
        // In exact arithmetic distance(0) never exceeds the farthest reach. The max keeps rounding
        // from returning less than the current distance.
        return Math.max(foot.distance(hip), (float) Math.sqrt(c.k + 2 * c.a));
    }
}
