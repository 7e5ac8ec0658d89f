package net.lannefen.liberanimalium.anim.core.limb;

import java.util.Set;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Moves a grip-based limb onto a {@link Box}: aim at where that grip point
 * lands, then close the digits until they meet the box or reach their limit.
 */
public final class GripPose {

    private GripPose() {}

    /** The gripped box. */
    public interface Box {
        /** Writes the grip point and its inward direction for {@code side} at {@code forward} and height {@code bandMid}. */
        void grip(float side, double forward, double bandMid, double bite, Vector3f point, Vector3f away);

        /** Signed distance of {@code p}: negative inside the box, positive outside. */
        double depth(Vec3 p);
    }

    /** The parameters of one grip. */
    public record Hold(
            double bandMid, double bite, double curlMax,
            float weight, boolean close,
            Quaternionfc boxTurn, Quaternionfc calm,
            Vec3 drawn, Matrix4f toWorld, Matrix4f toModel) {}

    /** Fractions of the digit's reach at which clearance is probed. */
    private static final float[] ALONG = {0.4f, 0.7f, 1.0f};

    /** Poses one limb onto its grip point on the box and optionally closes its digits. */
    public static void limb(LimbRig rig, Limb L, float side, double forward, Box box,
            Hold h, Function<Bone, Vector3f> tipOf, Set<String> touched,
            Vector3f p, Vector3f normal) {
        // The box writes the grip point into p and its inward direction into normal. Both are left
        // there for the caller to read.
        box.grip(side, forward, h.bandMid(), h.bite(), p, normal);
        Vector3f full = LegReach.toModelPoint(h.toModel(), h.drawn(), new Vec3(p.x, p.y, p.z), new Vector3f());
        // This blends from the foot's current spot toward the grip point by weight and writes the
        // result into L.target. At weight 0 the foot stays put; at 1 it reaches the grip point.
        Vector3f target = L.target.set(L.eFoot).lerp(full, h.weight());

        Quaternionf effWorld = BoneFk.orthonormalRotation(L.effParent, new Quaternionf())
                .mul(BoneFk.localQuat(L.eff, new Quaternionf()));
        Quaternionf effCalm = new Quaternionf(h.calm()).mul(effWorld);
        // This is the effector's down axis after the calm rotation is applied.
        Vector3f face = effCalm.transform(new Vector3f(0, -1, 0));
        Vector3f palm = side != 0
                ? new Vector3f(-side, 0, 0)
                : new Vector3f(0, -1, 0);
        // The laid rotation turns the face onto the palm, then applies the box's turn. A side of 0
        // has the palm face straight down.
        Quaternionf laid = new Quaternionf(h.boxTurn())
                .mul(new Quaternionf().rotationTo(face, palm))
                .mul(effCalm);
        // Weight also blends the orientation, so a partial grip only partly lays the effector.
        Quaternionf effTarget = new Quaternionf(effWorld).slerp(laid, h.weight());
        // transformDirection ignores translation, so only the direction is carried into model
        // space.
        Vector3f into = h.toModel().transformDirection(new Vector3f(normal)).normalize();

        LegReach.aim(rig, L, target, effTarget, LegReach.UNARMED);
        touched.add(L.root.getName()); touched.add(L.mid.getName()); touched.add(L.eff.getName());
        if (L.knee != null) touched.add(L.knee.getName());
        for (Bone a : L.anchors) touched.add(a.getName());
        if (h.close()) closeDigits(L, box, into, h, tipOf, touched);
    }

    /** Curl each digit until it meets the box or reaches its limit. */
    private static void closeDigits(Limb L, Box box, Vector3f into, Hold h,
            Function<Bone, Vector3f> tipOf, Set<String> touched) {
        // This uses the parent matrix from after the aim, so the digits curl from where the aimed
        // effector now sits.
        Matrix4f effAccum = BoneFk.mulLocal(L.effParentNew, L.eff, new Matrix4f());
        Quaternionf effRotation = BoneFk.orthonormalRotation(effAccum, new Quaternionf());
        // Degrees to radians, in float precision.
        double most = h.curlMax() * 0.017453292f;

        for (Bone digit : L.eff.getChildBones()) {
            Vector3f tipRest = tipOf.apply(digit);
            if (tipRest == null) continue;

            Matrix4f accum = BoneFk.mulLocal(effAccum, digit, new Matrix4f());
            // Pivots are in sixteenths of a unit.
            Vector3f pivot = accum.transformPosition(new Vector3f(
                    digit.getPivotX() / 16f, digit.getPivotY() / 16f, digit.getPivotZ() / 16f));
            Vector3f reach = accum.transformPosition(new Vector3f(tipRest)).sub(pivot);
            Vector3f hinge = new Vector3f(reach).cross(into);
            // When reach is parallel to into there is no bend axis, so the digit is left alone.
            if (hinge.lengthSquared() < 1e-10f) continue;
            hinge.normalize();

            double turn = closure(box, pivot, reach, hinge, most, h);
            turn *= h.weight();
            // Turns under 0.0001 rad after weighting are skipped and leave the digit untouched.
            if (turn < 0.0001) continue;

            Quaternionf world = new Quaternionf().rotationAxis((float) turn, hinge)
                    .mul(effRotation.mul(BoneFk.localQuat(digit, new Quaternionf()), new Quaternionf()));
            BoneFk.lockWorldOrientation(digit, effAccum, world);
            touched.add(digit.getName());
        }
    }

    /**
     * The turn just short of contact with the box, or the turn of nearest
     * approach if the digit never touches it; 0 if no probe starts outside the box.
     */
    private static double closure(Box box, Vector3f pivot, Vector3f reach, Vector3f hinge,
            double most, Hold h) {
        // Only probes that start outside the box are tracked. One that is already inside would
        // read as contact at turn 0.
        boolean[] read = new boolean[ALONG.length];
        boolean any = false;
        for (int i = 0; i < ALONG.length; i++) {
            read[i] = depth(box, pivot, reach, hinge, 0, ALONG[i], h) > 0;
            any |= read[i];
        }
        if (!any) return 0;

        // There are 8 coarse steps up to most, then 8 halvings of the crossing step. The result is
        // resolved to most/2048; for curlMax 90 that is about 0.00077 rad.
        final int steps = 8;
        double last = 0;
        double nearestTurn = 0;
        double nearest = clearance(box, pivot, reach, hinge, 0, read, h);
        for (int k = 1; k <= steps; k++) {
            double turn = most * k / steps;
            double gap = clearance(box, pivot, reach, hinge, turn, read, h);
            if (gap <= 0) {
                double lo = last, hi = turn;
                for (int i = 0; i < 8; i++) {
                    double mid = (lo + hi) * 0.5;
                    if (clearance(box, pivot, reach, hinge, mid, read, h) <= 0) hi = mid;
                    else lo = mid;
                }
                // lo is the last turn known to leave a gap.
                return lo;
            }
            if (gap < nearest) {
                nearest = gap;
                nearestTurn = turn;
            }
            last = turn;
        }
        // This stays 0 when no step got nearer than the rest pose.
        return nearestTurn;
    }

    private static double clearance(Box box, Vector3f pivot, Vector3f reach, Vector3f hinge,
            double angle, boolean[] read, Hold h) {
        double least = Double.MAX_VALUE;
        for (int i = 0; i < ALONG.length; i++) {
            if (read[i]) least = Math.min(least,
                    depth(box, pivot, reach, hinge, angle, ALONG[i], h));
        }
        return least;
    }

    private static double depth(Box box, Vector3f pivot, Vector3f reach, Vector3f hinge,
            double angle, float along, Hold h) {
        // The probe point is pivot plus along times reach, rotated by angle about hinge.
        Vector3f point = new Quaternionf().rotationAxis((float) angle, hinge)
                .transform(new Vector3f(reach).mul(along)).add(pivot);
        return box.depth(LegReach.toWorld(h.toWorld(), h.drawn(), point));
    }
}
