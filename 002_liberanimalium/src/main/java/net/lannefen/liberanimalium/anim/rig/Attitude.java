package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Follows the ground by <em>orientation</em>: pitch, roll and height read from ground probes
 * around the mount, and the bone writes that apply them.
 */
public final class Attitude {
    /** Height a probe reports when it finds no ground at all. */
    public static final double VOID = Double.NEGATIVE_INFINITY;

    /** Fall distance up to which the fall pose is all or nothing (see {@link #fallShare}). */
    public static final double FALL_FREE = 1.25;

    private Attitude() {
    }

    /**
     * Reads an authored share: a boolean gives 0 or 1, a number is clamped to {@code [0,1]};
     * anything else takes the fallback.
     */
    public static double share(JsonElement authored, boolean fallback) {
        if (authored != null && authored.isJsonPrimitive()) {
            JsonPrimitive value = authored.getAsJsonPrimitive();
            if (value.isBoolean()) {
                return value.getAsBoolean() ? 1.0 : 0.0;
            }
            if (value.isNumber()) {
                // Numbers are clamped, so 1.7 reads as 1 and -0.2 reads as 0.
                return Math.max(0.0, Math.min(1.0, value.getAsDouble()));
            }
        }
        // JSON null, objects, arrays and strings all land here.
        return fallback ? 1.0 : 0.0;
    }

    /** One ground probe, {@code forward} along the heading and {@code side} across it. */
    /**
     * The root bone the attitude writes through, with its rest rotation and position, so the
     * leg solver can take the body's own write back out.
     */
    public record Applied(String bone, float restRotX, float restRotY, float restRotZ,
                          float restPosX, float restPosY, float restPosZ) {}

    public record Probe(double x, double z) {}

    /**
     * @param yawDeg the yaw the mount heads with
     */
    public static Probe at(double centreX, double centreZ, double yawDeg, double forward, double side) {
        // Forward is (-sin, cos) and side is (-cos, -sin) in X/Z. At yaw 0 forward is +Z and a
        // positive side offset goes to -X. At yaw 90 forward is -X and side is -Z.
        double k = Math.toRadians(yawDeg);
        double fx = -Math.sin(k), fz = Math.cos(k);
        double sx = -Math.cos(k), sz = -Math.sin(k);
        return new Probe(centreX + fx * forward + sx * side, centreZ + fz * forward + sz * side);
    }

    /** Where a height came from. */
    public enum Rule {
        NONE,
        /** The line through the two probes. */
        LINE,
        /** The centre's own height: it stands above the line, or only one probe found ground. */
        CREST,
        /** Hung over an edge with ground beyond it. */
        SPAN,
        /** Hung over an edge with nothing beyond it. */
        TIP
    }

    /**
     * Finds the edge along one axis, searching from offset {@code at} at the height
     * {@code floor}; NaN when there is none.
     */
    @FunctionalInterface
    public interface Edges {
        /**
         * The result is an offset along the chosen axis, in the same units as the probe arms,
         * because hang measures slopes from it.
         */
        double find(boolean along, double at, double floor);
    }

    /**
     * @param pitch slope along the heading, clamped to the maximum slope; NaN where the axis
     *     has no gradient
     * @param roll slope across the heading, clamped to the maximum slope; NaN where the axis
     *     has no gradient
     * @param height ground height under the mount; NaN when no axis resolved one
     * @param gradX ground gradient along world X
     * @param gradZ ground gradient along world Z
     * @param along how the height along the heading was found
     * @param across how the height across the heading was found
     */
    public record Cross(double pitch, double roll, double height, double gradX, double gradZ, Rule along, Rule across) {
        /**
         * Gradients are 0 here, not NaN, matching how cross treats an axis without a gradient as
         * flat.
         */
        public static final Cross NONE = new Cross(Double.NaN, Double.NaN, Double.NaN, 0.0, 0.0, Rule.NONE, Rule.NONE);
    }

    private record Axis(double grad, double height, Rule rule) {
        static final Axis NONE = new Axis(Double.NaN, Double.NaN, Rule.NONE);
    }

    /** The plain four-probe read: no centre, no floor and no edge search. */
    public static Cross cross(double front, double back, double left, double right, double forwardArm, double backArm,
            double sideArm, double yawDeg, double maxSlopeRad) {
        // With NaN centre and floor, passing is false and no crest can form. With no edge search,
        // hang never runs.
        return cross(front, back, left, right, Double.NaN, Double.NaN, forwardArm, backArm, sideArm, yawDeg, maxSlopeRad, 0.0, null);
    }

    /**
     * The full read.
     *
     * @param center ground under the middle, or NaN where it was not probed
     * @param floor the mount's own floor, or NaN
     * @param reach how far the edge search may range
     * @param edges edge search for a mount hanging over a drop; null accepts the probe read
     */
    public static Cross cross(double front, double back, double left, double right, double center, double floor,
            double forwardArm, double backArm, double sideArm, double yawDeg, double maxSlopeRad, double reach,
            Edges edges) {
        /*
         * The mount hangs over a drop: nothing under the centre, or the centre lies further
         * below the floor than the steepest slope over the reach explains.
         */
        boolean passing = !Double.isNaN(floor) && !Double.isNaN(center) && ((center == VOID) || ((floor - center) > ((reach * Math.tan(maxSlopeRad)) + 1.1)));
        // Passing needs the centre to fall more than reach·tan(maxSlope) + 1.1 below the floor.
        // With reach 2 and a 45° limit, that is a drop over 3.1. Along uses front as plus and back
        // as minus.
        Axis along = axis(front, back, center, forwardArm, backArm, floor, passing,
            maxSlopeRad, reach, edges, true);
        // Across uses right as plus and left as minus, both at sideArm.
        Axis across = axis(right, left, center, sideArm, sideArm, floor, passing,
            maxSlopeRad, reach, edges, false);
        // A missing gradient counts as flat for the world gradient, while pitch or roll stays NaN.
        double crossY = Double.isNaN(across.grad()) ? 0.0 : across.grad();
        double alongY = Double.isNaN(along.grad()) ? 0.0 : along.grad();
        // Ground rising ahead gives a negative pitch. A gradient of 0.5 gives atan ≈ 0.464 rad
        // before the clamp.
        double pitch = Double.isNaN(along.grad()) ? Double.NaN : clamp(Math.atan(-along.grad()), maxSlopeRad);
        double roll  = Double.isNaN(across.grad()) ? Double.NaN : clamp(Math.atan(across.grad()), maxSlopeRad);
        /*
         * A hung axis' height wins over a plain one; otherwise the two heights are averaged.
         */
        double alongHeight = along.height(), acrossHeight = across.height();
        boolean alongHung = along.rule() == Rule.SPAN || along.rule() == Rule.TIP;
        boolean acrossHung = across.rule() == Rule.SPAN || across.rule() == Rule.TIP;
        if (alongHung && !acrossHung) {
            acrossHeight = Double.NaN;
        }
        if (acrossHung && !alongHung) {
            alongHeight = Double.NaN;
        }
        // Heights 64 and 65 give 64.5. With one NaN the other is used, and with both NaN the
        // height is NaN.
        double height = !Double.isNaN(alongHeight) && !Double.isNaN(acrossHeight)
            ? 0.5 * (alongHeight + acrossHeight)
            : (!Double.isNaN(alongHeight) ? alongHeight : acrossHeight);

        double k = Math.toRadians(yawDeg);
        double hx = -Math.sin(k), hz = Math.cos(k);
        double cx = -Math.cos(k), cz = -Math.sin(k);
        // The world gradient is each axis gradient times its own unit vector, using the same
        // heading and side vectors as at.
        return new Cross(pitch, roll, height, alongY * hx + crossY * cx, alongY * hz + crossY * cz,
            along.rule(), across.rule());
    }

    /** One axis from its two probes, {@code plus} at {@code plusArm} and {@code minus} at {@code minusArm}. */
    private static Axis axis(double plus, double minus, double center, double plusArm, double minusArm, double floor, boolean passing, double maxSlopeRad, double reach, Edges edges, boolean along) {
        // A zero total arm would divide by zero below.
        if (Double.isNaN(plus) || Double.isNaN(minus) || ((plusArm + minusArm) <= 1e-6)) {
            return Axis.NONE;
        }
        boolean plusGround = plus != VOID, minusGround = minus != VOID;
        boolean hasCenter = !Double.isNaN(center);
        boolean underCenter = hasCenter && center != VOID;
        if (plusGround && minusGround) {
            // Plus 66 and minus 64, each at arm 1, give grad 1 and a line height of 65 at the
            // centre.
            double grad = (plus - minus) / (plusArm + minusArm);
            /*
             * The centre stands well above the line through both probes: a crest. Take the
             * gentler of the two half-slopes at the centre's height.
             */
            if (hasCenter && center != VOID && (center - (plus - grad * plusArm) > 1.1)) {
                double fromPlus = (plus - center) / plusArm;
                double fromMinus = (center - minus) / minusArm;
                // On equal steepness the plus half-slope wins.
                return new Axis(Math.abs(fromPlus) <= Math.abs(fromMinus) ? fromPlus : fromMinus, center, Rule.CREST);
            }
            if (passing) {
                // The higher end holds; hang the axis over the edge beside it.
                boolean nose = plus >= minus;
                // The search starts from the higher end's signed offset. The lower end supplies
                // the far offset and height.
                Axis hung = hang(nose ? plusArm : -minusArm, nose ? -minusArm : plusArm,
                    nose ? minus : plus, floor, maxSlopeRad, reach, edges, along);
                if (hung != null) {
                    return hung;
                }
                // With no edge search at all, this falls through to the plain line height.
                if (edges != null) {
                    // The edge search found nothing: keep the slope, leave the height open.
                    return new Axis(grad, Double.NaN, Rule.LINE);
                }
            }
            return new Axis(grad, plus - grad * plusArm, Rule.LINE);
        }
        if (!plusGround && !minusGround) {
            // With no ground at either probe, only the centre's own height can stand. There is no
            // gradient.
            return underCenter && !passing ? new Axis(Double.NaN, center, Rule.CREST) : Axis.NONE;
        }
        // The arm is negative on the minus side, so the slope still reads toward plus. Minus at 63
        // with arm 1 and a centre at 64 gives (63-64)/-1 = 1.
        double arm = plusGround ? plusArm : -minusArm;
        double there = plusGround ? plus : minus;
        if (passing) {
            // Far is VOID because the other probe found nothing, so this can only tip.
            Axis hung = hang(arm, plusGround ? -minusArm : plusArm, VOID, floor, maxSlopeRad, reach, edges, along);
            if (hung != null) {
                return hung;
            }
        }
        // One probe on ground: the slope runs from the centre to it.
        if (underCenter && !passing) {
            return new Axis((there - center) / arm, center, Rule.CREST);
        }
        return Axis.NONE;
    }

    public static double boxReach(double xRadius, double yawDeg) {
        double k = Math.toRadians(yawDeg);
        // The divisor lies between about 0.707 and 1, so it is never zero. Radius 1 gives 1 at yaw
        // 0 and about 1.414 at yaw 45.
        return xRadius / Math.max(Math.abs(Math.sin(k)), Math.abs(Math.cos(k)));
    }

    /**
     * Hangs an axis over an edge searched from {@code plus}. With ground {@code far} at
     * {@code minus} the slope spans from the edge to it; with nothing there it tips by the
     * edge's share of the reach. Null without an edge search or without an edge.
     */
    private static Axis hang(double plus, double minus, double far, double floor, double maxSlopeRad, double reach, Edges edges, boolean along) {
        if (edges == null) {
            return null;
        }
        double baseline = edges.find(along, plus, floor);
        // An edge at the far offset would divide by zero in the span slope.
        if (Double.isNaN(baseline) || Math.abs(minus - baseline) < 1e-6) {
            return null;
        }
        double grad;
        Rule rule;
        if (far != VOID) {
            // The slope runs from the edge, taken at floor height, to the far ground, and is
            // capped at tan(maxSlope).
            grad = clamp((far - floor) / (minus - baseline), Math.tan(maxSlopeRad));
            rule = Rule.SPAN;
        } else {
            // An edge 0.5 out with reach 2 gives share 0.25. A reach near zero tips fully.
            double share = reach > 1e-6 ? Math.min(1.0, Math.abs(baseline) / reach) : 1.0;
            // The tilt drops toward the far side, so a negative far offset gives a positive
            // gradient.
            grad = -Math.signum(minus) * Math.tan(maxSlopeRad * share);
            rule = Rule.TIP;
        }
        // The line passes through (baseline, floor), so its height at offset 0 is floor -
        // grad·baseline.
        return new Axis(grad, floor - grad * baseline, rule);
    }

    /** Airborne: off the ground and already aloft, hopping, rising or not held. */
    public static boolean aloft(boolean wasAloft, boolean onGround, double dy, boolean held, boolean hopping) {
        // A body on the ground is never aloft. A held body that is stepping down, not rising and
        // not hopping stays grounded.
        return !onGround && (wasAloft || hopping || (dy > 0.0) || !held);
    }

    /** Nose over the fall; a still or rising body stays level. */
    public static double fallPitch(double vy, double flat, double maxSlopeRad) {
        // vy -1 with flat 1 gives π/4 before the clamp.
        return vy >= 0.0 ? 0.0 : clamp(Math.atan2(-vy, flat), maxSlopeRad);
    }

    /**
     * How much of the fall pose the body has earned. Short falls are all or nothing; longer
     * ones ease in smoothly past {@link #FALL_FREE}.
     */
    public static double fallShare(double carried, double leadIn) {
        if (leadIn <= FALL_FREE) {
            return carried >= leadIn ? 1.0 : 0.0;
        }
        double t = Math.max(0.0, Math.min(1.0, (carried - FALL_FREE) / (leadIn - FALL_FREE)));
        // Smoothstep. With leadIn 2.25, carried 2 gives t = 0.75 and a share of 0.84375.
        return t * t * (3.0 - 2.0 * t);
    }

    public static double pathPitch(double vy, double flat) {
        // This is the same angle as fallPitch but without the clamp.
        return vy >= 0.0 ? 0.0 : Math.atan2(-vy, flat);
    }

    private static double clamp(double value, double limit) {
        // Symmetric about zero. NaN fails the comparison, Math.max returns NaN, so NaN passes
        // through.
        return value > limit ? limit : Math.max(value, -limit);
    }

    /** Height a point {@code forward} and {@code side} of the centre gains from the pitch and roll. */
    public static double startLift(double forward, double side, double pitchRad, double rollRad) {
        // With forward 1 and pitch -45°, the lift is +1, which matches the negative pitch cross
        // gives for rising ground.
        return -forward * Math.tan(pitchRad) + side * Math.tan(rollRad);
    }

    public static double band(double arm, double maxSlopeRad) {
        // Arm 2 at 45° gives 3.
        return Math.abs(arm) * Math.tan(maxSlopeRad) + 1.0;
    }

    /** The world rotation expressed in the model's frame. */
    public static Quaternionf modelRotation(Matrix4f modelToWorld, double yawDeg, double pitch, double roll) {
        Matrix3f m = modelToWorld.get3x3(new Matrix3f());
        // m⁻¹·R·m re-expresses R in the model's axes. Reversing the order would rotate about the
        // wrong axes.
        Matrix3f local = new Matrix3f(m).invert().mul(worldRotation(yawDeg, pitch, roll)).mul(m);
        return local.getNormalizedRotation(new Quaternionf());
    }

    public static double lean(double speed, double yawRate, double gravity) {
        // Zero gravity divides by zero. That gives ±π/2, or NaN when speed·yawRate is also 0.
        return -Math.atan(speed * yawRate / gravity);
    }

    public record Write(double rotX, double rotY, double rotZ, double posX, double posY, double posZ) {
        public static final Write NONE = new Write(0, 0, 0, 0, 0, 0);
    }

    public static Matrix3f worldRotation(double yawDeg, double pitch, double roll) {
        double k = Math.toRadians(yawDeg);
        Vector3f fwd = new Vector3f((float) -Math.sin(k), 0, (float) Math.cos(k));
        Vector3f right = new Vector3f((float) -Math.cos(k), 0, (float) -Math.sin(k));
        // JOML post-multiplies, so a vector is rolled about forward first and then pitched about
        // the right axis.
        Matrix3f r = new Matrix3f().rotation((float) -pitch, right);
        r.rotate((float) -roll, fwd);
        return r;
    }

    /** The partial tick to sample at: a whole tick when blended. */
    public static float sampleTick(boolean hostTravel, float partialTick) {
        return hostTravel ? 1.0f : partialTick;
    }

    /** Interpolated ground height above the interpolated body height; no previous height uses the current one. */
    public static double shift(double heightO, double height, double yO, double y, float pt) {
        // heightO 64, height 65, yO 63, y 64 at pt 0.5 give 64.5 - 63.5 = 1.
        double h = Double.isNaN(heightO) ? height : heightO + pt * (height - heightO);
        return h - (yO + pt * (y - yO));
    }

    /**
     * Bone rotation and offset that turn the model about the hold point instead of its origin
     * and raise it by {@code shift}, in model units (16 per block, X mirrored).
     */
    public static Write write(Matrix4f modelToWorld, double yawDeg, double pitch, double roll, double lean,
            double holdX, double holdY, double holdZ, double shift) {
        Matrix3f m = modelToWorld.get3x3(new Matrix3f());
        Matrix3f mInv = new Matrix3f(m).invert();
        // Lean is added to roll, so both share the one rotation about forward.
        Matrix3f q = worldRotation(yawDeg, pitch, roll + lean);
        Matrix3f local = new Matrix3f(mInv).mul(q).mul(m);
        Quaternionf quat = local.getNormalizedRotation(new Quaternionf());
        float[] euler = BoneFk.eulerZYX(quat);
        Vector3f d = new Vector3f((float) holdX, (float) holdY, (float) holdZ);
        // q(p - d) + d = qp + (d - qd), so this offset makes q pivot about the hold point.
        Vector3f t = new Vector3f(d).sub(q.transform(new Vector3f(d)));
        t.y += (float) shift;
        Vector3f model = mInv.transform(t);
        // Sixteen model units per block, with X negated for the mirrored model frame.
        return new Write(euler[0], euler[1], euler[2], -model.x * 16.0, model.y * 16.0, model.z * 16.0);
    }
}
